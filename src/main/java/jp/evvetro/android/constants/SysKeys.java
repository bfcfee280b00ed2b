/*
 * Holds the five keys of the logger's "sys" table as one public array, with the logger's own
 * switch first.
 */
package jp.evvetro.android.constants;

/**
 * Keys of the logger's "sys" switches: the logger itself, its data sources (user, area and beacon
 * visit logs) and the SDK's notifications.
 */
public final class SysKeys {
    public static final String[] ALL = {
            "logger_enable", "vl_user", "vl_area", "vl_beacon", "notification"
    };

    private SysKeys() {
    }
}
