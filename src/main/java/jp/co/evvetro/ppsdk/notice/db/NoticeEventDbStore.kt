/*
 * Records notice events in the notice event DB and counts them. Each call gets a helper from
 * NoticeEventDbFactory, uses it under the shared lock and closes it in finally. Rows are stamped
 * with the current UTC time from now(). FrequencyController builds its lower bound with the same
 * format, so the DAO's text comparison matches time order.
 */
package jp.co.evvetro.ppsdk.notice.db

import android.content.ContentValues
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.db.dao.NoticeEventDao
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.support.db.helper.NoticeEventDbFactory

/**
 * The notice event DB accessor. created is UTC "yyyy/MM/dd HH:mm:ss.SSS", the form NoticeEventDao
 * compares as text.
 */
internal class NoticeEventDbStore(private val sdkContext: PP3CSDKContextIF) : PP3NNoticeEventDBAccessorIF {

    private val factory = NoticeEventDbFactory()

    override fun registerNoticeEventData(eventData: PP3NNoticeEventDBEntity): Long {
        synchronized(lock) {
            // A null helper means the DB could not be opened, and registering then returns -1, the
            // failure value of PP3NNoticeEventDBAccessorIF.
            val helper = factory.getNoticeEventDbHelper(sdkContext.applicationContext) ?: return -1L
            try {
                val values = ContentValues().apply {
                    put("created", now())
                    put("notice_id", eventData.noticeID)
                    put("notice_action", eventData.noticeAction)
                }
                return helper.writableDatabase.insert("notice_event", null, values)
            } finally {
                helper.close()
            }
        }
    }

    override fun countNoticeEvent(noticeID: Int?, action: String?, date: String?): Int {
        synchronized(lock) {
            val helper = factory.getNoticeEventDbHelper(sdkContext.applicationContext) ?: return 0
            try {
                // Both an unopenable DB and a null count from the DAO give 0, so a frequency check
                // then sees no impressions.
                return NoticeEventDao(helper.readableDatabase).countEvents(noticeID, action, date) ?: 0
            } finally {
                helper.close()
            }
        }
    }

    companion object {
        /**
         * The lock is shared by every instance, so writes and counts from different stores never
         * run inside these blocks at the same time.
         */
        val lock = Any()

        fun now(): String = format(Date())

        /**
         * A new formatter is built on each call. Zero-padded fields and Locale.US digits keep
         * every value the same length, so comparing them as text follows time order.
         */
        fun format(date: Date): String =
            SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(date)
    }
}
