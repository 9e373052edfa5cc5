package org.apache.a.a;

import org.apache.a.a.a.a.b_2;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Array operations, under the short names the code calls them by; each hands on to commons-lang3's ArrayUtils.
 */
public class a_2 {

    /** toPrimitive */
    public static int[] a(Integer[] array) {
        return ArrayUtils.toPrimitive(array);
    }

    /** toPrimitive */
    public static long[] a(Long[] array) {
        return ArrayUtils.toPrimitive(array);
    }

    /** clone */
    public static b_2[] a(b_2[] array) {
        return ArrayUtils.clone(array);
    }

    /** remove */
    public static <T> T[] a(T[] array, int index) {
        return ArrayUtils.remove(array, index);
    }

    /** remove */
    public static int[] a(int[] array, int index) {
        return ArrayUtils.remove(array, index);
    }

    /** remove */
    public static long[] a(long[] array, int index) {
        return ArrayUtils.remove(array, index);
    }

    /** add at an index */
    public static String[] a(String[] array, int index, String element) {
        return ArrayUtils.insert(index, array, element);
    }

    /** add at an index */
    public static int[] a(int[] array, int index, int element) {
        return ArrayUtils.insert(index, array, element);
    }

    /** add at an index */
    public static long[] a(long[] array, int index, long element) {
        return ArrayUtils.insert(index, array, element);
    }
}
