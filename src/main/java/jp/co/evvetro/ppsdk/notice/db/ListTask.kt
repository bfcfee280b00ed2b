/*
 * Reads up to limit of the oldest notices under the shared NoticeDbStore lock, so the read cannot
 * run at the same time as the other notice database tasks that take that lock.
 */
package jp.co.evvetro.ppsdk.notice.db

import jp.co.evvetro.ppsdk.notice.db.dao.NoticeDao
import jp.co.evvetro.ppsdk.notice.support.db.helper.DbHelperProvider

internal class ListTask(private val store: NoticeDbStore, private val limit: Int) :
    DbTask() {
    override fun execute(): Any? {
        synchronized(NoticeDbStore.lock) {
            // Without a helper the result is null, not an empty list.
            val helper = DbHelperProvider.instance.getHelper(store.sdkContext) ?: return null

            try {
                val db = helper.readableDatabase
                return NoticeDao(db).listOldestNotices(limit)
            } finally {
                helper.close()
            }
        }
    }
}
