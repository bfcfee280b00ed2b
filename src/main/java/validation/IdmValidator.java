/*
 * Validates a card IDm as a fixed-length hexadecimal string.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The IDm of a FeliCa card: 8 bytes, written as 16 hexadecimal digits.
 */
public final class IdmValidator {

    /**
     * Exactly 16 hex digits in either case: "0123" is too short, and "0123456789ABCDEG" fails on
     * the 'G'.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9A-Fa-f]{16}");

    private IdmValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
