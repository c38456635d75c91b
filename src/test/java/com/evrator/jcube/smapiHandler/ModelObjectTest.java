/*
 * Tests ModelObject.update on a Thing subclass, using a ModelFacade whose jsonFieldToClass maps
 * child to Thing. It covers underscore keys setting camelCase fields, a nested map with a positive
 * id becoming an object, and an _id key of 0 clearing a reference. The static facade is shared by
 * every ModelObject, so each test swaps one in beforehand and restores the previous one
 * afterwards.
 */
package com.evrator.jcube.smapiHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A model object updated from JSON data through the base class's generic update. */
public class ModelObjectTest {

    public static class Thing extends ModelObject {
        public String firstName;
        public Thing child;
        public Thing owner;
    }

    private ModelFacade previous;

    @Before
    public void useAFacade() {
        previous = ModelObject.modelFacade;
        ModelFacade facade = new ModelFacade();
        facade.jsonFieldToClass = new HashMap<>();
        facade.jsonFieldToClass.put("child", Thing.class);
        ModelObject.setModelFacade(facade);
    }

    @After
    public void restoreTheFacade() {
        ModelObject.setModelFacade(previous);
    }

    @Test
    public void underscoreKeysSetTheirCamelCaseFields() {
        Thing thing = new Thing();
        thing.update(Map.of("first_name", "Ann"));
        assertEquals("Ann", thing.firstName);
    }

    @Test
    public void aNestedMapBecomesAnInlineObject() {
        Thing thing = new Thing();
        thing.update(Map.of("child", Map.of("id", 7, "firstName", "Bo")));
        assertEquals(7, thing.child.identity);
        assertEquals("Bo", thing.child.firstName);

        // Without a positive id there is no inline object.
        thing.update(Map.of("child", Map.of("id", 0)));
        // An id of 0 is not positive, so child becomes null instead of keeping the earlier object.
        assertNull(thing.child);
    }

    @Test
    public void aReferenceWithNoObjectClearsTheField() {
        Thing thing = new Thing();
        thing.owner = new Thing();
        thing.update(Map.of("owner_id", 0));
        // owner_id refers to the owner field, and 0 finds no object, so the field is cleared.
        assertNull(thing.owner);
    }
}
