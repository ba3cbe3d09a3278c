package ru.valvonex.framework.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * A new array without the element at index; the given array is left as it was.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] remove(T[] array, int index) {
        T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
