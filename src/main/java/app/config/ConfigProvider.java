/*
 * Supplies the current ConfigHolder to code that needs configuration.
 */
package app.config;

public interface ConfigProvider {

    ConfigHolder getConfig();

}
