/*
 * Gives the notice library its DB access. Each read or delete runs a DbTask and casts the result
 * to the interface's type, and registerNoticeData writes directly under the shared lock. Every
 * path opens the helper from DbHelperProvider and closes it again in a finally block.
 */
package jp.co.evvetro.ppsdk.notice.db

import android.content.ContentValues
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.db.dao.NoticeDao
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeS3FilePathEntity
import jp.co.evvetro.ppsdk.notice.support.db.helper.DbHelperProvider

/**
 * The notice DB accessor: each call runs one DbTask under lock.
 */
internal class NoticeDbStore(val sdkContext: PP3CSDKContextIF) : PP3NNoticeDBAccessorIF {

    /**
     * The cast holds only while FilteredListTask returns this list type or null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getNoticeS3FilePathDataList(offset: String?, limit: Int): ArrayList<PP3NNoticeS3FilePathEntity>? =
        FilteredListTask(this, offset, limit).execute() as ArrayList<PP3NNoticeS3FilePathEntity>?

    override fun deleteNoticeDataByNoticeS3FilePath(noticeS3FilePath: String): Boolean =
        DeleteTask(this, noticeS3FilePath).execute() as Boolean

    override fun getNoticeDataByNoticeID(noticeID: Int): PP3NNoticeDBEntity? =
        FindEntityTask(this, noticeID).execute() as PP3NNoticeDBEntity?

    override fun registerNoticeData(noticeData: PP3NNoticeDBEntity): Long? {
        // Lookup and insert run under one lock, so two registrations of the same id cannot both
        // insert.
        synchronized(lock) {
            // Null when no helper can be had, which the caller reads as a failed registration.
            val helper = DbHelperProvider.instance.getHelper(sdkContext) ?: return null
            try {
                val db = helper.writableDatabase
                val dao = NoticeDao(db)
                // A notice already stored under its id is rewritten in place.
                if (dao.findByNoticeId(noticeData.noticeID) != null) {
                    // 1L means success; a null result from the update makes the whole call fail.
                    return if (dao.updateNotice(noticeData) != null) 1L else null
                }
                val values = ContentValues().apply {
                    put("created", NoticeEventDbStore.now())
                    put("notice_id", noticeData.noticeID)
                    put("notice_data", noticeData.noticeData)
                    put("notice_s3_file_path", noticeData.noticeS3FilePath)
                    put("last_update_time", noticeData.lastUpdateTime)
                }
                // insert returns -1 on failure, so any row id of 0 or more counts as success.
                return if (db.insert("notice", null, values) > -1L) 1L else null
            } finally {
                // Closed in every case, including the early return after an update.
                helper.close()
            }
        }
    }

    companion object {
        /** One notice DB access at a time across the process. */
        val lock = Any()
    }
}
