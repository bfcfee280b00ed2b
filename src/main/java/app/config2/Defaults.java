package app.config2;

import options.Options;

public abstract class Defaults {
    // Built with every constructor parameter left at its default value
    private static final Options empty = new DefaultOptions(0, 0, null, 7, null);

    /**
     * Every call returns the same instance, created once at class load.
     */
    public static final Options getEmpty() {
        return empty;
    }
}
