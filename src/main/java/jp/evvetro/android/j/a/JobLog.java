/*
 * Writes a debug line under the tag "PPLogger" when a logger job starts, naming the app's package
 * and the job id.
 */
package jp.evvetro.android.j.a;

import android.content.Context;
import android.util.Log;

/**
 * Debug log of the logger's jobs.
 */
public final class JobLog {
    private static final String TAG = "PPLogger";

    private JobLog() {
    }

    /**
     * Logs the start of the job with this id.
     */
    public static void logStart(Context context, int jobId) {
        Log.d(TAG, context.getPackageName() + ": job " + jobId + " started");
    }
}
