/*
 * Reads and stores the app-wide frequency together with the S3 update time it came with; the time
 * is null when none is stored.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;


/**
 * The app-wide frequency (appfrequency.json.gz) and the S3 update time it was stored with.
 */
public interface PP3NAppFrequencyAccessorIF {
    /** The stored frequency as a JSONObject, or null. */
    Object getAppFrequency();
    Long getAppFrequencyTime();
    /** Stores json when it is a valid frequency; false otherwise. */
    boolean setAppFrequency(String json, long time);
}
