/*
 * Creates the notice table; IF NOT EXISTS makes a repeated create do nothing when the table is
 * already there. Only _id is unique in the schema. Keeping one row per notice id is left to the
 * store's register call, which replaces a stored notice with the same id.
 */
package jp.co.evvetro.ppsdk.notice.support.db.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * files/ppsdk3/db/notice.ppdb: the notice files downloaded from S3 (table notice).
 */
internal class NoticeDbHelper(context: Context) : BaseNoticeDbHelper(context, "/ppsdk3/db/notice.ppdb") {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS notice (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "created TEXT, " +
                "notice_id INTEGER NOT NULL, " +
                "notice_data TEXT, " +
                "notice_s3_file_path TEXT, " +
                "last_update_time TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
