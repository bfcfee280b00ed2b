package jp.evvetro.android.e.a;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of an exception for the error log.
 */
public final class b_2 {

    private b_2() {
    }

    /**
     * The exception with its stack trace.
     */
    public static String a(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
