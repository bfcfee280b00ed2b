/*
 * Abstraction for anything that can hand out a ConfigValue on request.
 */
package app.config;

public interface ValueProvider {
    ConfigValue getValue();
}
