/*
 * Counts the stored notices while holding the shared NoticeDbStore lock. It returns null when no
 * helper is obtained, and closes the helper in finally even if the count throws.
 */
package jp.co.evvetro.ppsdk.notice.db

import jp.co.evvetro.ppsdk.notice.db.dao.NoticeDao
import jp.co.evvetro.ppsdk.notice.support.db.helper.DbHelperProvider

internal class CountTask(private val store: NoticeDbStore) : DbTask() {
    override fun execute(): Any? {
        synchronized(NoticeDbStore.lock) {
            val helper = DbHelperProvider.instance.getHelper(store.sdkContext) ?: return null

            try {
                val db = helper.readableDatabase
                return NoticeDao(db).countNotices()
            } finally {
                helper.close()
            }
        }
    }
}
