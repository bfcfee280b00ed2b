/*
 * Validates a provisioning token; unlike the FCM token, the empty string is refused.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The provisioning token handed out by the issuer: 1 to 4096 characters, no white space.
 */
public final class ProvisioningTokenValidator {

    /**
     * At least one non-space character: "" fails, and so do tokens over 4096 characters.
     */
    private static final Pattern PATTERN = Pattern.compile("\\S{1,4096}");

    private ProvisioningTokenValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
