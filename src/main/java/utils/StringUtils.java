/*
 * isNullOrEmpty is true only for null or zero-length text.
 */
package utils;

/** String helpers of the light-ID SDK's views. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
