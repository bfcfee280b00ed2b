/*
 * validate is true exactly when a callback object was given, that is, when it is non-null.
 */
package validation;

/**
 * An asynchronous card operation needs a callback to answer.
 */
public final class CallbackValidator {

    private CallbackValidator() {
    }

    public static boolean validate(Object callback) {
        return callback != null;
    }
}
