/*
 * Modifier-chain element that receives a LayoutCoordinates through onCoordinatesChanged.
 */
package app.layout;

import ui.ModifierChain;

public interface CoordinatesAwareNode extends ModifierChain.Element {
    void onCoordinatesChanged(LayoutCoordinates coordinates);
}
