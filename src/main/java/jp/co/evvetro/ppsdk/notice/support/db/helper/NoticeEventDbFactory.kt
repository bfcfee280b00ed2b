/*
 * Makes sure the directory for the notice event database exists, or returns null if it can't be
 * made, and then builds a NoticeEventDbHelper.
 */
package jp.co.evvetro.ppsdk.notice.support.db.helper

import android.content.Context
import java.io.File

internal class NoticeEventDbFactory() {

    @Synchronized
    fun getNoticeEventDbHelper(context: Context): NoticeEventDbHelper? {
        //データベースディレクトリが存在しない場合は作成
        val databaseFileDir: File = File("${context.filesDir}/ppsdk3/db/noticeEvent.ppdb").parentFile!!
        if (!databaseFileDir.exists()) {
            if (!databaseFileDir.mkdirs()) {
                return null
            }
        }
        return NoticeEventDbHelper(context)
    }
}
