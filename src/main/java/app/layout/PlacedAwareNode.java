/*
 * Modifier-chain element that receives a LayoutCoordinates through onPlaced.
 */
package app.layout;

import ui.ModifierChain;

public interface PlacedAwareNode extends ModifierChain.Element {
    void onPlaced(LayoutCoordinates coordinates);
}
