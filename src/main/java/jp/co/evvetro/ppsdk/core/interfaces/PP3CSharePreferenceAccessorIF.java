package jp.co.evvetro.ppsdk.core.interfaces;

/** The SDK's own preferences. */
public interface PP3CSharePreferenceAccessorIF {
    /** The next log index: each read hands out the next number. */
    long getLogIdx();

    /** True while the common (device) log has not been sent yet. */
    boolean isUnsentCommon();

    long getLong(String key, long defValue);

    void putLong(String key, long value);

    boolean getBoolean(String key, boolean defValue);

    void putBoolean(String key, boolean value);
}
