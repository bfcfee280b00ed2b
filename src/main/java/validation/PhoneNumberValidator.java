/*
 * Validates the phone digits as exactly four digits.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The last 4 digits of the member's phone number.
 */
public final class PhoneNumberValidator {

    /**
     * "5678" passes; "123" or "12345" fail on length, and "12-4" fails on the '-'.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9]{4}");

    private PhoneNumberValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
