/*
 * Concrete ConfigBuilder: the inherited base class collects the values, and build() wraps a
 * snapshot of them in a ConfigImpl.
 */
package app.config;

import values.BaseValuesBuilder;

public final class ConfigBuilderImpl extends BaseValuesBuilder implements ConfigBuilder {

    public ConfigBuilderImpl(int authenticationType) {
        // Passes true as the base class's first argument, along with the caller's authentication
        // type.
        super(true, authenticationType);
    }

    @Override
    public Config build() {
        return new ConfigImpl(getValues());
    }

}
