/*
 * Checks only whether a card-naming value is present: a non-empty value always passes, and a null
 * or empty one passes only in mode NINI.
 */
package validation;

/**
 * Whether a value that names a card (its cid) must be given: HISSU (必須, required) or NINI
 * (任意, optional: null or empty means "not given").
 */
public final class CardStateValidator {

    public static final int HISSU = 1;
    public static final int NINI = 2;

    private CardStateValidator() {
    }

    /** True when the value is given, or when the mode lets it be left out. */
    public static boolean validate(int mode, String value) {
        if (value != null && !value.isEmpty()) {
            return true;
        }
        // Any mode other than NINI, including an unknown number, makes a missing value fail.
        return mode == NINI;
    }
}
