/*
 * Makes sure the notice database directory exists before building a NoticeDbHelper, and returns
 * null when that directory can't be created.
 */
package jp.co.evvetro.ppsdk.notice.support.db.helper

import android.content.Context
import java.io.File

internal class NoticeDbFactory() {

    /**
     * Synchronized on this factory instance, so the directory check and its creation happen
     * together for callers sharing the factory.
     */
    @Synchronized
    fun getNoticeDbHelper(context: Context): NoticeDbHelper? {
        //データベースディレクトリが存在しない場合は作成
        val databaseFileDir: File = File("${context.filesDir}/ppsdk3/db/notice.ppdb").parentFile!!
        if (!databaseFileDir.exists()) {
            if (!databaseFileDir.mkdirs()) {
                return null
            }
        }
        return NoticeDbHelper(context)
    }
}
