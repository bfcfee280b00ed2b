/*
 * Validates a provisioning id as 1 to 64 characters from a fixed set; null is refused.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The id of a provisioning started by requestCard or enrollToken: 1 to 64 letters, digits, '-'
 * or '_'.
 */
public final class ProvisioningIdValidator {

    /**
     * '-' stands last in the class, so it is literal; "P1" passes, while "P 1" and "" fail.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9A-Za-z_-]{1,64}");

    private ProvisioningIdValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
