/*
 * Validates a device token where "no token" is the empty string, not null.
 */
package validation;

import java.util.regex.Pattern;

/**
 * The Firebase Cloud Messaging token of the device: up to 4096 characters without white space. It
 * may be empty, for a device whose token could not be fetched; it may not be null.
 */
public final class FcmTokenValidator {

    /**
     * Zero to 4096 non-space characters, so "" matches and "fcm token" fails on its space.
     */
    private static final Pattern PATTERN = Pattern.compile("\\S{0,4096}");

    private FcmTokenValidator() {
    }

    public static boolean validate(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
