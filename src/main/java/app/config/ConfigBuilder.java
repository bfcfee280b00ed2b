/*
 * Value builder contract whose build() turns the collected values into a Config.
 */
package app.config;

import values.ValuesBuilder;

public interface ConfigBuilder extends ValuesBuilder {

    Config build();

}
