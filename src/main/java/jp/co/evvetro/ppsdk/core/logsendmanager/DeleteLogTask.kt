/*
 * Deletes cached log rows older than a lifetime set in remote config. It works out a cutoff time
 * string and passes it to the log database accessor, holding the shared LogSendManager lock while
 * it does so.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class DeleteLogTask(
    private val logDBAccessor: PP3CLogDBAccessorIF,
    private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
) : PP3CBaseTask("PP3CLogSenderManager_DeleteLogTask") {

    override fun doTask(context: Context): Int {
        // The purge is skipped unless the manager has marked the SDK as working, and this path
        // still returns 1, the same as a completed purge.
        if (!LogSendManager.sdkWorking) {
            return 1
        }

        // This holds the same lock as both send paths, so rows are not deleted while a send batch
        // is being put together.
        synchronized(LogSendManager.lock) {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            val dateFormat: DateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            // The cutoff is formatted in UTC with a fixed pattern, whatever the device's time zone
            // is.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            // The lifetime is in seconds, and the default 30*24*60*60 = 2,592,000 is thirty days.
            // The elvis fallback applies the same default if the lookup returns null.
            val lifeTime = remoteConfigAccessor.getValue("debug.cache_log_lifetime", Int::class.java, 30 * 24 * 60 * 60) ?: (30 * 24 * 60 * 60)
            calendar.add(Calendar.SECOND, -1 * lifeTime)
            val timeString = dateFormat.format(calendar.time)
            logDBAccessor.deleteLogListBeforeTime(timeString)
        }

        return 1
    }
}
