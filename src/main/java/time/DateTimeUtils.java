/*
 * addSeconds multiplies by 1000L so that the product is a long, because 3,000,000 seconds would
 * overflow int arithmetic; negative seconds move the date backward.
 */
package time;

import java.util.Date;

/** Date arithmetic of the light-ID SDK. */
public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    public static Date addSeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }
}
