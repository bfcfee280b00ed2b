/*
 * Modifier-chain element that maps an object to another using a DensityScope.
 */
package app.layout;

import ui.ModifierChain;

import unit.DensityScope;

public interface DensityModifierNode extends ModifierChain.Element {
    Object modifyWithDensity(DensityScope density, Object obj);
}
