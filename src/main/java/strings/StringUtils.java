/*
 * Forwards isEmpty to text.StringUtils, so both names give identical results.
 */
package strings;

/** The light-ID SDK's string helpers under their other package name: as {@link text.StringUtils}. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return text.StringUtils.isEmpty(value);
    }
}
