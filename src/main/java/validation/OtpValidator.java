/*
 * Validates a one-time password as plain digits of bounded length.
 */
package validation;

import java.util.regex.Pattern;

/**
 * A one-time password: 4 to 8 digits.
 */
public final class OtpValidator {

    /**
     * "1234" passes, "12" is too short, and "123456789" too long.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9]{4,8}");

    private OtpValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
