/*
 * Validates the issuer code as a short alphanumeric string; null and empty are refused.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The issuer code of the card: 1 to 16 letters and digits.
 */
public final class IssuerCodeValidator {

    /**
     * At least one character, so "" fails; a '-' or '_' anywhere also fails.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9A-Za-z]{1,16}");

    private IssuerCodeValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
