/*
 * Date helpers for notices: parsing and formatting the yyyy-MM-dd HH:mm:ss pattern and custom
 * patterns, the time left until a given moment, and whether a date falls inside a daily HH:mm
 * window. Each call builds its own SimpleDateFormat, so no formatter is shared between threads.
 */
package jp.co.evvetro.ppsdk.notice.util

import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object DateUtils {

    /**
     * Parses in the device's default time zone; empty input or a string that doesn't match gives
     * null.
     */
    fun parseDate(stringDate: String?): Date? {
        var date: Date? = null
        try {
            if (TextUtils.isEmpty(stringDate)) return null
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            date = sdf.parse(stringDate!!)
        } catch (e: ParseException) {
        }
        return date
    }

    /**
     * Parses with Locale.JAPAN in the default zone; a target in the past gives 0, and one 10 s
     * ahead gives about 10000. A string that doesn't match throws ParseException to the caller.
     */
    fun millisUntil(dateStrTo: String): Long {
        if (TextUtils.isEmpty(dateStrTo)) return 0
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
        val dateTo = dateFormat.parse(dateStrTo)
        val dateTemp = Date()
        return if (dateTo != null && 0 <= dateTo.time - dateTemp.time)
            dateTo.time - dateTemp.time else 0
    }

    /**
     * A null date formats the current time; an unknown zone ID falls back to GMT.
     */
    fun formatDate(date: Date?, formatTemplate: String, timezone: String): String {
        val temp = date ?: Date()
        val sdf = SimpleDateFormat(formatTemplate, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone(timezone)
        return sdf.format(temp)
    }

    /**
     * Returns true when noticeDate lies strictly inside the window on its own day, running from
     * HH:mm:00.000 to HH:mm:59.999, so 09:00-18:00 gives true at 12:00. A window of 22:00-06:00
     * wraps past midnight, so 23:30 gives true and 12:00 gives false. A non-numeric hour or minute
     * gives false.
     */
    fun isOutsideNoticeWindow(
        noticeDate: Date,
        startTime: String?,
        endTime: String?,
    ): Boolean {
        return try {
            val calNow = Calendar.getInstance()
            calNow.setTime(noticeDate)
            val startTimeArray = startTime!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val calStart = Calendar.getInstance()
            calStart.setTimeInMillis(calNow.getTimeInMillis())
            calStart[Calendar.HOUR_OF_DAY] = startTimeArray[0].toInt()
            calStart[Calendar.MINUTE] = startTimeArray[1].toInt()
            calStart[Calendar.SECOND] = 0
            calStart[Calendar.MILLISECOND] = 0

            val endTimeArray = endTime!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val calEnd = Calendar.getInstance()
            calEnd.setTimeInMillis(calNow.getTimeInMillis())
            calEnd[Calendar.HOUR_OF_DAY] = endTimeArray[0].toInt()
            calEnd[Calendar.MINUTE] = endTimeArray[1].toInt()
            calEnd[Calendar.SECOND] = 59
            calEnd[Calendar.MILLISECOND] = 999

            // a start after the end means the time range spans midnight
            if (calStart.after(calEnd)) {
                !(calNow.after(calEnd) && calNow.before(calStart))
            } else {
                calNow.after(calStart) && calNow.before(calEnd)
            }
        } catch (e: NumberFormatException) {
            e.message
            false
        }
    }

    /**
     * An empty string or pattern returns null; any parse or pattern error is printed and also
     * gives null.
     */
    fun parseDateWithFormat(stringDate: String, formatTemplate: String, timezone: String): Date? {
        var date: Date? = null
        if (!TextUtils.isEmpty(stringDate) && !TextUtils.isEmpty(formatTemplate)) {
            try {
                val sdf = SimpleDateFormat(formatTemplate, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone(timezone)
                date = sdf.parse(stringDate)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return date
    }

}
