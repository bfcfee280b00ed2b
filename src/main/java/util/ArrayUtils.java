/*
 * Three overloads answer true for a null or zero-length array of strings, ints or camera Sizes,
 * and false otherwise.
 */
package util;

import android.util.Size;

/** Array helpers of the light-ID SDK's camera drivers. */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean isEmpty(String[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Size[] array) {
        return array == null || array.length == 0;
    }
}
