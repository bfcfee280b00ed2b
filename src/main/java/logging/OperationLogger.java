/*
 * Logs each card operation's life under the tag "CardSDK": start, parameters and end at info
 * level, failures at warning level. The calls are independent, and nothing checks that start comes
 * before end.
 */
package logging;

import android.util.Log;

/**
 * Writes the start, the parameters, a failure and the end of each card operation to the log.
 */
public final class OperationLogger {

    private static final String TAG = "CardSDK";

    private OperationLogger() {
    }

    public static void logStart(CardOperation operation) {
        Log.i(TAG, operation + " start");
    }

    /**
     * Joins the parameters with ", " in argument order, so REGISTER with idm=a and tenantId=b logs
     * "REGISTER params: idm=a, tenantId=b"; with no parameters the line ends after "params: ".
     */
    public static void logParams(CardOperation operation, LogParams... params) {
        StringBuilder sb = new StringBuilder();
        for (LogParams param : params) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(param);
        }
        Log.i(TAG, operation + " params: " + sb);
    }

    public static void logFailure(CardOperation operation, String reason) {
        Log.w(TAG, operation + " failure: " + reason);
    }

    public static void logEnd(CardOperation operation) {
        Log.i(TAG, operation + " end");
    }
}
