/*
 * A ValueProvider that also measures under packed constraints and returns a Placeable.
 */
package app.layout;

public interface Measurer extends ValueProvider {
    Placeable measure(long constraints);
}
