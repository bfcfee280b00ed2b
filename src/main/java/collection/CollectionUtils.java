/*
 * Null and empty lists both count as empty, sparing callers a separate null check.
 */
package collection;

import java.util.List;

/** List helpers of the light-ID SDK. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
