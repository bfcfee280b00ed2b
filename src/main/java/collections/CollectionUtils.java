/*
 * Delegates to collection.CollectionUtils, so both package names answer the same and only one copy
 * holds the logic.
 */
package collections;

import java.util.List;

/** The light-ID SDK's list helpers under their other package name: as {@link collection.CollectionUtils}. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(List<?> list) {
        return collection.CollectionUtils.isEmpty(list);
    }
}
