/*
 * Forwards addSeconds to time.DateTimeUtils, so both names give the same new Date.
 */
package timeutil;

import java.util.Date;

/** Date arithmetic of the light-ID SDK's web service. */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static Date addSeconds(Date date, int seconds) {
        return time.DateTimeUtils.addSeconds(date, seconds);
    }
}
