package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stands in for Firebase Analytics (the registry serves no version of it): one instance for the
 * app, which writes each event, user property and user id to the log (tag FA).
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only logs here; the real FirebaseAnalytics records the event for upload to Firebase.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + (params == null ? "" : " " + params));
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id " + id);
    }
}
