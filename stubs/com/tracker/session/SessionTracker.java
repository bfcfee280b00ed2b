/*
 * Stand-in for the session-tracking SDK (com.tracker.session.SessionTracker), of which no package is
 * served. The screens call resume() in onResume and pause() in onPause; it counts sessions: a new
 * one starts when a screen resumes with none active and the last pause is older than the timeout.
 */
package com.tracker.session;

import android.os.SystemClock;
import android.util.Log;

public final class SessionTracker {

    private static final String TAG = "SessionTracker";
    private static final long SESSION_TIMEOUT_MS = 30 * 1000L;

    private static int sessionCount;
    private static boolean active;
    private static long pausedAt = -1;

    private SessionTracker() {
    }

    public static synchronized void resume() {
        long now = SystemClock.elapsedRealtime();
        if (!active && (pausedAt < 0 || now - pausedAt > SESSION_TIMEOUT_MS)) {
            sessionCount++;
            Log.i(TAG, "session " + sessionCount + " started");
        }
        active = true;
    }

    public static synchronized void pause() {
        active = false;
        pausedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "session " + sessionCount + " paused");
    }
}
