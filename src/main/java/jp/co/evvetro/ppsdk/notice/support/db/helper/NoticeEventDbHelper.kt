/*
 * Creates the notice_event table for NoticeEventDbStore. created holds its fixed-width UTC text,
 * which the DAO compares as text, notice_id is required, and notice_action holds the action name.
 */
package jp.co.evvetro.ppsdk.notice.support.db.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * files/ppsdk3/db/noticeEvent.ppdb: what happened to each notice (table notice_event: "imp", "tap").
 */
internal class NoticeEventDbHelper(context: Context) :
    BaseNoticeDbHelper(context, "/ppsdk3/db/noticeEvent.ppdb") {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS notice_event (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "created TEXT, " +
                "notice_id INTEGER NOT NULL, " +
                "notice_action TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
