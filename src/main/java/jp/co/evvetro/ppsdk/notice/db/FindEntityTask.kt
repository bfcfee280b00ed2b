/*
 * Looks up one notice by its notice ID under the shared NoticeDbStore lock, and returns null when
 * no helper is obtained.
 */
package jp.co.evvetro.ppsdk.notice.db

import jp.co.evvetro.ppsdk.notice.db.dao.NoticeDao
import jp.co.evvetro.ppsdk.notice.support.db.helper.DbHelperProvider

internal class FindEntityTask(private val store: NoticeDbStore, private val noticeId: Int) : DbTask() {
    override fun execute(): Any? {
        synchronized(NoticeDbStore.lock) {
            val helper = DbHelperProvider.instance.getHelper(store.sdkContext) ?: return null

            try {
                val db = helper.readableDatabase
                return NoticeDao(db).findByNoticeId(noticeId)
            } finally {
                // Closing in finally releases the helper whether the lookup returns or throws.
                helper.close()
            }
        }
    }
}
