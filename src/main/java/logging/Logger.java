/*
 * Writes messages to Android's log: log with a level picks Log.e, Log.w or Log.d, and the
 * Throwable methods all log at error level with the stack trace.
 */
package logging;

import android.util.Log;

/**
 * The light-ID SDK's logger: formatted messages and exceptions to the Android log.
 */
public class Logger {

    public enum LogLevel {
        DEBUG, WARN, ERROR
    }

    protected Logger() {
    }

    public static void log(LogLevel level, String tag, String format, Object... args) {
        // String.format runs only when arguments are given, so a message with a literal percent
        // sign and no arguments is logged unchanged instead of throwing.
        String message = (args == null || args.length == 0) ? format : String.format(format, args);
        // level must not be null, because switching on a null enum throws NullPointerException.
        switch (level) {
            case ERROR:
                Log.e(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            default:
                Log.d(tag, message);
                break;
        }
    }

    /**
     * log, error, logException and logError behave identically: error level, the throwable's
     * toString as the message ("null" for a null throwable), and its stack trace.
     */
    public static void log(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void logException(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void logError(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
