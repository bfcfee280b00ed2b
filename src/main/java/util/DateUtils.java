/*
 * Parses server timestamps by trying four patterns in order, and formats dates in one of those
 * patterns; both directions use UTC.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Dates of the light-ID SDK: the current time, and timestamps as the link server writes them. */
public final class DateUtils {
    private static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"};

    private DateUtils() {
    }

    public static Date now() {
        return new Date();
    }

    /** The date a timestamp names, or the epoch when it names none. */
    public static Date parse(String value) {
        if (value != null) {
            for (String format : FORMATS) {
                // A new parser per attempt keeps SimpleDateFormat, which is not thread-safe,
                // unshared; the UTC zone applies to the patterns without an offset, and
                // non-lenient parsing rejects out-of-range fields such as month 13.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                parser.setLenient(false);
                try {
                    return parser.parse(value);
                } catch (ParseException ignored) {
                    // try the next form
                }
            }
        }
        // Null, or text that matches no pattern, gives the epoch, which cannot be told apart from
        // a real epoch timestamp.
        return new Date(0L);
    }

    /** The form {@link #parse} reads first. */
    public static String format(Date date) {
        // Writes FORMATS[1], the second pattern, with seconds and a zone offset but no
        // milliseconds; in UTC the XXX offset prints as "Z".
        SimpleDateFormat formatter = new SimpleDateFormat(FORMATS[1], Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }
}
