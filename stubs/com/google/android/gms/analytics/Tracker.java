/*
 * Stand-in for Google Analytics v4's Tracker (see GoogleAnalytics.java): each hit, with the
 * tracker's screen name, is written to the log instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * This method and setSessionTimeout do nothing here, unlike the real Tracker, which applies
     * both.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setSessionTimeout(long seconds) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        params.put("tid", trackingId);
        if (screenName != null) {
            params.put("cd", screenName);
        }
        Log.i("GAv4", params.toString());
    }
}
