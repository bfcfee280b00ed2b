/*
 * Applies the presence rule of CardStateValidator first, then checks the format only of a value
 * that was actually given.
 */
package validation;

import java.util.regex.Pattern;

/**
 * A card id (cid): 1 to 32 letters and digits; required or optional as the mode says
 * (CardStateValidator.HISSU / NINI).
 */
public final class CidValidator {

    private static final Pattern CID = Pattern.compile("[0-9A-Za-z]{1,32}");

    private CidValidator() {
    }

    public static boolean validate(int mode, String cid) {
        if (!CardStateValidator.validate(mode, cid)) {
            return false;
        }
        // Null or empty gets here only in NINI mode and skips the pattern; "A1" passes, while
        // "12-34" fails on the '-'.
        return cid == null || cid.isEmpty() || CID.matcher(cid).matches();
    }
}
