/*
 * Validates the default-card flag as one of two exact lower-case words.
 */
package validation;

import java.util.regex.Pattern;

/**
 * Whether the card becomes the default one: "true" or "false".
 */
public final class SetAsDefaultValidator {

    /**
     * matches() must cover the whole string, so "true" passes while "True", "yes" and "truex"
     * fail.
     */
    private static final Pattern PATTERN = Pattern.compile("true|false");

    private SetAsDefaultValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
