/*
 * Validates the card pattern number as a short run of digits.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The card pattern number: 1 to 4 digits.
 */
public final class PatternNumberValidator {

    /**
     * Leading zeros are kept and allowed, so "0001" passes, while "12345" is too long.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9]{1,4}");

    private PatternNumberValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
