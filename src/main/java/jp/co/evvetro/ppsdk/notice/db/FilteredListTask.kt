package jp.co.evvetro.ppsdk.notice.db

import jp.co.evvetro.ppsdk.notice.db.dao.NoticeDao
import jp.co.evvetro.ppsdk.notice.support.db.helper.DbHelperProvider

internal class FilteredListTask(
    private val store: NoticeDbStore,
    private val triggerKind: String,
    private val ceilingNoticeId: Int
) : DbTask() {
    /**
     * Lists S3 file paths for triggerKind after ceilingNoticeId under the shared lock. Returns
     * null without a helper, and the helper is closed even on failure.
     */
    override fun execute(): Any? {
        synchronized(NoticeDbStore.lock) {
            val helper = DbHelperProvider.instance.getHelper(store.sdkContext) ?: return null

            try {
                val db = helper.readableDatabase!!
                return NoticeDao(db).listS3FilePathsAfter(triggerKind, ceilingNoticeId)
            } finally {
                helper.close()
            }
        }
    }
}
