/*
 * Result of a measurement: width, height, alignment lines and a placeChildren step.
 */
package app.layout;

import java.util.Map;

public interface MeasureResult {
    Map getAlignmentLines();

    int getHeight();

    int getWidth();

    void placeChildren();
}
