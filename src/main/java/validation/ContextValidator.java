/*
 * Accepts any non-null Context; it does not check what kind of Context it is.
 */
package validation;

import android.content.Context;

/**
 * A card operation needs the application's Context.
 */
public final class ContextValidator {

    private ContextValidator() {
    }

    public static boolean validate(Context context) {
        return context != null;
    }
}
