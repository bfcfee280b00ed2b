/*
 * Validates the wallet id as 1 to 64 characters from a fixed set; null is refused.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The wallet id: 1 to 64 letters, digits, '-' or '_'.
 */
public final class WalletIdValidator {

    /**
     * "wallet-1" passes; "wallet 1" fails on its space.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9A-Za-z_-]{1,64}");

    private WalletIdValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
