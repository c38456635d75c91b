package com.evrator.jcube;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers that sort or group arrays by a public field read through reflection, and that
 * build longer arrays from existing ones.
 */
public class ArrayUtil {
    /**
     * Sorts the specified array of objects according to the specified field
     * name. The field must be a public field inside the object - either a
     * member of a class, member of a superclass or an inherited member from an
     * interface.
     * 
     * @param array
     *            the array of objects to be sorted.
     * @param fieldName
     *            the field name inside the object used for comparisons during 
     *            sorting.
     */
    public static <T> void sortArrayByFieldName(T[] array, String fieldName) {
        // Null or empty input leaves the array as it is. The field is looked up on the first
        // element, so at least one element is needed.
        if (array == null || array.length == 0) {
            return;
        }
    
        // Sorting works on a copy and the array is only overwritten at the end, so a missing field
        // leaves the caller's order untouched.
        List<T> list = new ArrayList<T>(Arrays.asList(array));
        
        try {
            // The runtime class of the first element decides which field is read from every
            // element. getField finds only public fields, inherited ones included.
            Field theField = array[0].getClass().getField(fieldName);
            Class<?> theClass = theField.getType();
            // This is true for a String field and also for any type a String can be assigned to,
            // such as Object or CharSequence. All of these take the character comparison.
            if (theClass.isAssignableFrom(String.class)) {
                Collections.sort(list, new ComparatorForStringField(fieldName, array[0]));
            } else {
                Collections.sort(list, new ComparatorForGenericField(fieldName, array[0]));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            Log.e("2B_DEBUG", String.format("Error - could not find field %s on object %s", 
                                            fieldName, array[0].getClass().getName()));
            return;
        }
    
        // The list has exactly array.length elements, so toArray fills the caller's array in place
        // rather than allocating a new one.
        list.toArray(array);
    }
         
    /**
     * Groups the specified array of objects into lists of lists, grouping by the specified field name. 
     * The field must be a public field inside the object - either a
     * member of a class, member of a superclass or an inherited member from an
     * interface.
     * 
     * @param array
     *            the array of objects to be grouped.
     * @param fieldName
     *            the field name inside the object used for comparisons during 
     *            sorting.
     */
    public static <T> List<List<T>> groupArrayByFieldName(T[] array, String fieldName) {
        // Returns null rather than an empty list for null or empty input, and also when the field
        // is missing.
        if (array == null || array.length == 0) {
            return null;
        }
        
        try {
            Field theField = array[0].getClass().getField(fieldName);
            Class<?> theClass = theField.getType();
            // Only String-compatible fields return here. Every other field type, and the
            // SecurityException case, falls through to the generic comparator below.
            if (theClass.isAssignableFrom(String.class)) {
                return groupArrayWithComparator(array, new ComparatorForStringField<T>(fieldName, array[0]));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            Log.e("2B_DEBUG", String.format("Error - could not find field %s on object %s", 
                    fieldName, array[0].getClass().getName()));
            return null;
        }
    
        return groupArrayWithComparator(array, new ComparatorForGenericField<T>(fieldName, array[0]));
    }

    /**
     * Returns an array that contains the specified array of objects plus another
     * object.
     * 
     * @param array 
     *             - Array containing the objects the new array should contain.
     * @param object 
     *             - object to add
     *             
     * @return An array containing the contents of the first array followed by
     *         the second
     */
    public static <T> T[] arrayByAddingObject(T[] array,T object) {
        // array must not be null, while object may be null and is then stored as a null element.
        // The list holds one element more than array, so toArray allocates a new array of the same
        // runtime component type and the input is not modified. For example, three elements plus
        // one object give a new four-element array.
        List<T> list = new ArrayList<T>(array.length);
        
        for (T obj : array) {
            list.add(obj);
        }
        
        list.add(object);
        
        return list.toArray(array);
    }
    
    /**
     * Returns an array that contains the specified array of objects plus another
     * array of objects.
     * 
     * @param array 
     *             - Array containing the objects the new array should contain.
     * @param newArray 
     *             - array of objects to add
     * @return An array containing the contents of the first array followed by
     *         the second array
     */
    public static <T> T[] arrayByAddingArray(T[] array,T[] newArray) {
        List<T> list = new ArrayList<T>(array.length);
        
        for (T obj : array) {
            list.add(obj);
        }
        
        for (T obj : newArray) {
            list.add(obj);
        }
        
        // Both arguments must be non-null. If newArray is empty, the list size equals
        // array.length, so toArray fills and returns the very same array instance instead of a
        // copy.
        return list.toArray(array);
    }
    
    /**
     * Returns an ArrayList that contains the contents of the specified ArrayList
     * repeated a specified number of times.
     * <p>
     * For example, {1,2,3} repeated 2 times {1,2,3,1,2,3}
     * 
     * @param array 
     *             - Array containing the items to repeat.
     * @param numRepeats
     *             - the number of times to repeat.
     *             
     * @return An array containing the contents of the repeated array.
     */
    public static <T> List<T> repeatArrayList(List<T> array, int numRepeats) {
        // The passed list is extended in place and returned. The snapshot stops each addAll from
        // also copying elements added by earlier passes. For example, [1,2,3] with numRepeats 3
        // becomes nine elements, and numRepeats of 1 or less leaves the list unchanged.
        List<T> original = new ArrayList<T>(array);
        int n = 1;
        
        while (n < numRepeats) {
            array.addAll(original);
            n++;
        }
        
        return array;
    }    
    
    @SuppressWarnings({ "unchecked", "hiding" })
    private static <T> List<List<T>> groupArrayWithComparator(T[] array, Comparator<T> comparator) {
        if (array.length == 0) {
            return null;
        }
    
        List<T> list = new ArrayList<T>(Arrays.asList(array)); 
        Collections.sort(list, comparator);
        
        T group = null;
        List<T> currArray = null;
        List<List<T>> result = new ArrayList<List<T>>();
    
        for (T obj : list) {
            // group is null on the first pass. Both comparators rank a non-null element above
            // null, so the first element opens the first group; a null first element opens it
            // through the second test, since two nulls compare equal.
            if (comparator.compare(obj, group) != 0 || (obj == null && currArray == null)) {
                currArray = new ArrayList<T>();
                group = obj;
                result.add(currArray);
            }
            // With an unresolved field the comparator returns 0 for every pair, so no group is
            // ever opened and the result is an empty list, unless a null first element opens one
            // group for all.
            if (currArray != null) {
                currArray.add(obj);
            }
        }
    
        return result;
    }
    
    /**
     * Orders objects by a String field, one UTF-16 char at a time. Null objects sort before
     * non-null ones, and if the field could not be resolved every pair compares equal.
     */
    public static class ComparatorForStringField<T> implements Comparator<T> {
        private Field theField;
    
        @SuppressWarnings("unchecked")
        public ComparatorForStringField(String fieldName, T controlObj) {
            super();
            try {
                theField = controlObj.getClass().getField(fieldName);
                Class<?> theClass = theField.getType();
                // A field whose type cannot hold a String is rejected, and clearing theField makes
                // compare treat all objects as equal.
                if (!theClass.isAssignableFrom(String.class)) {
                    Log.e("2B_DEBUG", String.format("Error - field %s in object %s is not a String object", fieldName, controlObj.getClass().getName()));
                    theField = null;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                Log.e("2B_DEBUG", String.format("Error - could not find field %s on object %s", fieldName, controlObj.getClass().getName()));
                theField = null;
            }
        }
    
        @SuppressWarnings("unchecked")
        @Override
        public int compare(T arg0, T arg1) {
            int i = 0;
    
            // Returning 0 for every pair lets Collections.sort, which is stable, keep the original
            // order.
            if (theField == null) {
                i = 0;
            } else if (arg0 == null) {
                i = (arg1 == null) ? 0 : -1;
            } else if (arg1 == null) {
                i = 1;
            } else {
                String theString1 = "";
                String theString2 = "";
                try {
                    theString1 = (String) theField.get(arg0);
                    theString2 = (String) theField.get(arg1);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // A null field reads as the empty string.
                char[] t1 = (theString1 == null) ? new char[0] : theString1.toCharArray();
                char[] t2 = (theString2 == null) ? new char[0] : theString2.toCharArray();
                int offset = 0;
                
                boolean lengthLoop = true;
                while (lengthLoop) {
                    // offset + 1 <= length means index offset lies inside the array. The loop
                    // stops as soon as either string runs out.
                    boolean t1Readable = t1.length >= offset + 1;
                    boolean t2Readable = t2.length >= offset + 1;
                    
                    if (t1Readable && t2Readable) {
                        // The first differing char decides. For example, "abc" vs "abd" differ at
                        // offset 2 and give -1, while "ab" vs "abc" share a prefix and give 2 - 3
                        // = -1.
                        if (t1[offset] > t2[offset]) {
                            return 1;
                        } else if (t1[offset] < t2[offset]) {
                            return -1;
                        }
                        offset++;
                    }
                    else {
                        lengthLoop = false;
                    }
                }
                // common prefix is equal, so the shorter string sorts first
                i = t1.length - t2.length;
    
            }
    
            return i;
        }
    }
    
    /**
     * Orders objects by a field that is either Comparable or one of the eight primitive types. The
     * constructor inspects the field type once and sets at most one flag, so compare only has to
     * branch on them.
     */
    public static class ComparatorForGenericField<T> implements Comparator<T> {
        private Field theField;
    
        private boolean isPrimitive = false;
    
        private boolean isBoolean = false;
    
        private boolean isByte = false;
    
        private boolean isCharacter = false;
    
        private boolean isDouble = false;
    
        private boolean isFloat = false;
    
        private boolean isInteger = false;
    
        private boolean isLong = false;
    
        private boolean isShort = false;
    
        public ComparatorForGenericField(String fieldName, T controlObj) {
            super();
            try {
                theField = controlObj.getClass().getField(fieldName);
                Class<?> theClass = theField.getType();
                // Primitive types are not Comparable, so they reach the primitive branch. Boxed
                // types such as Integer are Comparable and use compareTo instead.
                if (!Comparable.class.isAssignableFrom(theClass)) {
                    if (!theClass.isPrimitive()) {
                        Log.e("2B_DEBUG", String.format("Error - field %s in object %s is not a comparable object", fieldName, controlObj.getClass().getName()));
                        theField = null;
                    } else {
                        isPrimitive = true;
                        if (theClass.equals(boolean.class)) {
                            isBoolean = true;
                        } else if (theClass.equals(byte.class)) {
                            isByte = true;
                        } else if (theClass.equals(char.class)) {
                            isCharacter = true;
                        } else if (theClass.equals(double.class)) {
                            isDouble = true;
                        } else if (theClass.equals(float.class)) {
                            isFloat = true;
                        } else if (theClass.equals(int.class)) {
                            isInteger = true;
                        } else if (theClass.equals(long.class)) {
                            isLong = true;
                        } else if (theClass.equals(short.class)) {
                            isShort = true;
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                Log.e("2B_DEBUG", String.format("Error - could not find field %s on object %s", fieldName, controlObj.getClass().getName()));
                theField = null;
            }
        }
    
        @Override
        public int compare(T arg0, T arg1) {
            // Stays 0 when a reflective read fails, so such pairs count as equal.
            int i = 0;
    
            if (theField == null) {
                i = 0;
            } else if (arg0 == null) {
                i = (arg1 == null) ? 0 : -1;
            } else if (arg1 == null) {
                i = 1;
            } else if (isPrimitive) {
                try {
                    if (isBoolean) {
                        boolean theObj1 = theField.getBoolean(arg0);
                        boolean theObj2 = theField.getBoolean(arg1);
                        // false orders before true.
                        if (theObj1 && !theObj2) {
                            i = 1;
                        } else if (!theObj1 && theObj2) {
                            i = -1;
                        } else {
                            i = 0;
                        }
                    } else if (isByte) {
                        byte theObj1 = theField.getByte(arg0);
                        byte theObj2 = theField.getByte(arg1);
                        if (theObj1 > theObj2) {
                            i = 1;
                        } else if (theObj1 < theObj2) {
                            i = -1;
                        } else {
                            i = 0;
                        }
                    } else if (isCharacter) {
                        char theObj1 = theField.getChar(arg0);
                        char theObj2 = theField.getChar(arg1);
                        if (theObj1 > theObj2) {
                            i = 1;
                        } else if (theObj1 < theObj2) {
                            i = -1;
                        } else {
                            i = 0;
                        }
                    } else if (isDouble) {
                        double theObj1 = theField.getDouble(arg0);
                        double theObj2 = theField.getDouble(arg1);
                        if (theObj1 > theObj2) {
                            i = 1;
                        } else if (theObj1 < theObj2) {
                            i = -1;
                        } else {
                            i = 0;
                        }
                    } else if (isFloat) {
                        float theObj1 = theField.getFloat(arg0);
                        float theObj2 = theField.getFloat(arg1);
                        if (theObj1 > theObj2) {
                            i = 1;
                        } else if (theObj1 < theObj2) {
                            i = -1;
                        } else {
                            i = 0;
                        }
                    } else if (isInteger) {
                        int theObj1 = theField.getInt(arg0);
                        int theObj2 = theField.getInt(arg1);
                        if (theObj1 > theObj2) {
                            i = 1;
                        } else if (theObj1 < theObj2) {
                            i = -1;
                        } else {
                            i = 0;
                        }
                    } else if (isLong) {
                        long theObj1 = theField.getLong(arg0);
                        long theObj2 = theField.getLong(arg1);
                        if (theObj1 > theObj2) {
                            i = 1;
                        } else if (theObj1 < theObj2) {
                            i = -1;
                        } else {
                            i = 0;
                        }
                    } else if (isShort) {
                        short theObj1 = theField.getShort(arg0);
                        short theObj2 = theField.getShort(arg1);
                        if (theObj1 > theObj2) {
                            i = 1;
                        } else if (theObj1 < theObj2) {
                            i = -1;
                        } else {
                            i = 0;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    @SuppressWarnings("unchecked")
                    Comparable<Object> theObj1 = (Comparable<Object>) theField.get(arg0);
                    Comparable<Object> theObj2 = (Comparable<Object>) theField.get(arg1);
                    // A null field orders before any value, like a null object.
                    if (theObj1 == null) {
                        i = (theObj2 == null) ? 0 : -1;
                    } else if (theObj2 == null) {
                        i = 1;
                    } else {
                        i = theObj1.compareTo(theObj2);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
    
            return i;
        }
    }
}
