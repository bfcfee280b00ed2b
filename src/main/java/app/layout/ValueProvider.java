/*
 * Supplies a single untyped value through getValue.
 */
package app.layout;

public interface ValueProvider {
    Object getValue();
}
