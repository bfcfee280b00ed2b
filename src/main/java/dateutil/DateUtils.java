/*
 * Only delegates parse to util.DateUtils, so both accept and reject the same input.
 */
package dateutil;

import java.util.Date;

/** The link server's timestamps, read as {@link util.DateUtils} reads them. */
public final class DateUtils {
    private DateUtils() {
    }

    public static Date parse(String value) {
        return util.DateUtils.parse(value);
    }
}
