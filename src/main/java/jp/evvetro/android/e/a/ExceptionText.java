/*
 * Renders an exception and its stack trace into a String for the error log.
 */
package jp.evvetro.android.e.a;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of an exception for the error log.
 */
public final class ExceptionText {

    private ExceptionText() {
    }

    /**
     * The exception with its stack trace.
     */
    public static String of(Exception e) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the type, message, trace and causes into the in-memory writer.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
