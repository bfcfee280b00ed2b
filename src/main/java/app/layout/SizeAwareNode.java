/*
 * Modifier-chain element that receives a packed size through onRemeasured.
 */
package app.layout;

import ui.ModifierChain;

public interface SizeAwareNode extends ModifierChain.Element {
    void onRemeasured(long size);
}
