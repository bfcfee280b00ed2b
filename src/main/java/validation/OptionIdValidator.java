/*
 * Validates the id of the chosen identity verification option; null and empty are refused.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The id of an identity verification option: 1 to 32 letters, digits or '_'.
 */
public final class OptionIdValidator {

    /**
     * At least one character, so "" fails, while "SMS" or "SMS_2" pass.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9A-Za-z_]{1,32}");

    private OptionIdValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
