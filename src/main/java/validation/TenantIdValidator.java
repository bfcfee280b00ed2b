/*
 * Validates the tenant id as 1 to 64 characters from a fixed set; null is refused.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The tenant id: 1 to 64 letters, digits, '-' or '_'.
 */
public final class TenantIdValidator {

    /**
     * "tenant-1" passes; a space, a dot or the empty string fail.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9A-Za-z_-]{1,64}");

    private TenantIdValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
