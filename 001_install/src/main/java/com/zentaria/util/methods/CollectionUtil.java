package com.zentaria.util.methods;

import java.util.Arrays;
import java.util.Objects;

/**
 * Array helpers: joining, inserting and membership tests. The arrays returned keep
 * the element type of the arrays given.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @return a new array with the elements of a followed by those of b; a null array counts as
     *         empty (null only when both are null)
     */
    public static <T> T[] concat(T[] a, T[] b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        return insert(a, b, a.length);
    }

    /**
     * @return a new array with the items put into the array before position index (index equal
     *         to the length appends them)
     */
    public static <T> T[] insert(T[] array, T[] items, int index) {
        if (index < 0 || index > array.length) {
            throw new IndexOutOfBoundsException("Index " + index + " outside 0.." + array.length);
        }
        T[] result = Arrays.copyOf(array, array.length + items.length);
        System.arraycopy(items, 0, result, index, items.length);
        System.arraycopy(array, index, result, index + items.length, array.length - index);
        return result;
    }

    /**
     * @return true if the array holds an element equal to value; false for a null array
     */
    public static <T> boolean contains(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T element : array) {
            if (Objects.equals(element, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the array holds at least one of the values
     */
    public static <T> boolean containsAny(T[] array, T[] values) {
        if (values == null) {
            return false;
        }
        for (T value : values) {
            if (contains(array, value)) {
                return true;
            }
        }
        return false;
    }
}
