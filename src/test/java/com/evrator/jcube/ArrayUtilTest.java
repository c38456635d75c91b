/*
 * Checks that ArrayUtil's sort and group by field name place an item whose field is null ahead of
 * the rest, for a String field and for an Integer field. Grouping yields one list per distinct
 * value, in sorted order.
 */
package com.evrator.jcube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Sorting and grouping by a field, as the challenge lists sort by name and group by category. */
public class ArrayUtilTest {

    public static class Item {
        public String name;
        public Integer rank;

        Item(String name, Integer rank) {
            this.name = name;
            this.rank = rank;
        }
    }

    @Test
    public void aNullStringFieldSortsAndGroupsFirst() {
        Item b = new Item("b", 1), none = new Item(null, 2), a = new Item("a", 3);
        Item[] items = { b, none, a };
        ArrayUtil.sortArrayByFieldName(items, "name");
        assertArrayEquals(new Item[] { none, a, b }, items);

        // The two items named "b" share the last group, so four items give three groups.
        List<List<Item>> groups = ArrayUtil.groupArrayByFieldName(new Item[] { b, none, a, new Item("b", 4) }, "name");
        assertEquals(3, groups.size());
        assertEquals(List.of(none), groups.get(0));
        assertEquals(2, groups.get(2).size());
    }

    @Test
    public void aNullComparableFieldSortsAndGroupsFirst() {
        Item two = new Item("x", 2), none = new Item("y", null), one = new Item("z", 1);
        Item[] items = { two, none, one };
        ArrayUtil.sortArrayByFieldName(items, "rank");
        assertArrayEquals(new Item[] { none, one, two }, items);

        List<List<Item>> groups = ArrayUtil.groupArrayByFieldName(new Item[] { two, none, one }, "rank");
        // Distinct ranks give one-item groups, ordered null, 1, 2.
        assertEquals(List.of(List.of(none), List.of(one), List.of(two)), groups);
    }
}
