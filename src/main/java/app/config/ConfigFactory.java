/*
 * Static entry points that create a ConfigBuilderImpl for an authentication type, with an overload
 * that can replace the type with a default.
 */
package app.config;

public abstract class ConfigFactory {

    public static final ConfigBuilder create(int authenticationType) {
        return new ConfigBuilderImpl(authenticationType);
    }

    // Falls back to 8 when bit 0 of the mask is set.
    public static ConfigBuilder create(int authenticationType, int defaultsMask, Object unused) {
        if ((defaultsMask & 1) != 0) {
            authenticationType = 8;
        }
        // For example, mask 3 has bit 0 set, so type 8 is used; mask 2 keeps the caller's type.
        return create(authenticationType);
    }

}
