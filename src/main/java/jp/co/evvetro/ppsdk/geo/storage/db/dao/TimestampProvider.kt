/*
 * Produces the created and time text used across the geo tables.
 */
package jp.co.evvetro.ppsdk.geo.storage.db.dao

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The created value of the geo tables: UTC "yyyy/MM/dd HH:mm:ss.SSS", so text order is time order.
 */
object TimestampProvider {
    fun getTimestamp(): String {
        // A new formatter each call, because SimpleDateFormat is not thread-safe.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
