package com.fr.stable;

/** Stand-in for the hosting platform's array helper; commons-lang3 does the work. */
public class ArrayUtils {

    public static int[] toPrimitive(Integer[] array) {
        return org.apache.commons.lang3.ArrayUtils.toPrimitive(array);
    }

    public static boolean contains(long[] array, long value) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, value);
    }

    public static boolean contains(Object[] array, Object value) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, value);
    }

    public static long[] addAll(long[] array1, long... array2) {
        return org.apache.commons.lang3.ArrayUtils.addAll(array1, array2);
    }

    public static <T> T[] addAll(T[] array1, T... array2) {
        return org.apache.commons.lang3.ArrayUtils.addAll(array1, array2);
    }
}
