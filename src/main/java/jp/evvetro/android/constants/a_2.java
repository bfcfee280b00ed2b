package jp.evvetro.android.constants;

/**
 * Keys of the logger's "sys" switches: the logger itself, its data sources (user, area and beacon
 * visit logs) and the SDK's notifications.
 */
public final class a_2 {
    public static final String[] a = {
            "logger_enable", "vl_user", "vl_area", "vl_beacon", "notification"
    };

    private a_2() {
    }
}
