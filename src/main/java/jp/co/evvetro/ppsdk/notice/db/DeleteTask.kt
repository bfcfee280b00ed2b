/*
 * Deletes the notice rows matching an S3 file path key while holding the shared NoticeDbStore
 * lock.
 */
package jp.co.evvetro.ppsdk.notice.db

import jp.co.evvetro.ppsdk.notice.db.dao.NoticeDao
import jp.co.evvetro.ppsdk.notice.support.db.helper.DbHelperProvider

internal class DeleteTask(private val store: NoticeDbStore, private val key: String) : DbTask() {
    override fun execute(): Any? {
        synchronized(NoticeDbStore.lock) {
            // Without a helper the task reports false. If the delete throws, the exception
            // propagates after the helper is closed, so true is returned only once the DAO call
            // has completed.
            val helper = DbHelperProvider.instance.getHelper(store.sdkContext) ?: return false

            try {
                val db = helper.writableDatabase
                NoticeDao(db).deleteByS3FilePath(key)
            } finally {
                helper.close()
            }

            return true
        }
    }
}
