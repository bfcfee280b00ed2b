/*
 * Describes a laid-out element: its parent, its size and whether it is attached. It also converts
 * packed positions and bounding boxes between coordinate spaces.
 */
package app.layout;

import geometry.BoundingBox;

public interface LayoutCoordinates {
    // Kotlin default-argument bridge: when (mask & 2) is set, clipBounds defaults to true.
    static BoundingBox localBoundingBoxOf$default(LayoutCoordinates coordinates, LayoutCoordinates sourceCoordinates, boolean clipBounds, int mask, Object handler) {
        // Any non-null handler is rejected. Example: a mask of 2 with clipBounds false still
        // passes true.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: localBoundingBoxOf");
        }
        return coordinates.localBoundingBoxOf(sourceCoordinates, (mask & 2) != 0 ? true : clipBounds);
    }

    BoundingBox localBoundingBoxOf(LayoutCoordinates sourceCoordinates, boolean clipBounds);

    LayoutCoordinates getParent();

    long getSize();

    boolean isAttached();

    long localPositionOf(LayoutCoordinates sourceCoordinates, long relativeToSource);

    long localToRoot(long relativeToLocal);

    long windowToLocal(long relativeToWindow);
}
