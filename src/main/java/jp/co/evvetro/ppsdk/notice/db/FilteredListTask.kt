package jp.co.evvetro.ppsdk.notice.db

import jp.co.evvetro.ppsdk.notice.db.dao.NoticeDao
import jp.co.evvetro.ppsdk.notice.support.db.helper.DbHelperProvider

internal class FilteredListTask(
    private val store: NoticeDbStore,
    private val s3FilePath: String?,
    private val limit: Int
) : DbTask() {
    /**
     * Lists up to limit S3 file paths after s3FilePath under the shared lock. Returns
     * null without a helper, and the helper is closed even on failure.
     */
    override fun execute(): Any? {
        synchronized(NoticeDbStore.lock) {
            val helper = DbHelperProvider.instance.getHelper(store.sdkContext) ?: return null

            try {
                val db = helper.readableDatabase
                return NoticeDao(db).listS3FilePathsAfter(s3FilePath, limit)
            } finally {
                helper.close()
            }
        }
    }
}
