/*
 * Exposes a layout's validity, its coordinates and its layout direction.
 */
package app.layout;

import unit.LayoutDirectionType;

public interface LayoutInfo {
    boolean isValid();

    LayoutCoordinates getCoordinates();

    LayoutDirectionType getLayoutDirection();
}
