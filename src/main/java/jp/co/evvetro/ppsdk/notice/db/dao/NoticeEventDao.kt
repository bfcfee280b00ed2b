/*
 * Queries and prunes rows of the notice_event table. The delete methods compile and execute DELETE
 * statements. countEvents and findLatestEvent build their filters the same way: each non-null
 * argument adds one condition on notice_id, notice_action or created, and the conditions are
 * joined with AND. created is compared as text, so date arguments must use the same format as the
 * stored values.
 */
package jp.co.evvetro.ppsdk.notice.db.dao

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity

internal class NoticeEventDao(db: SQLiteDatabase) :
    DaoBase(db, "notice_event") {

    /**
     * 指定された日時より前のイベントデータを削除します。
     *
     * @param time 基準日時
     */
    fun deleteCreatedBefore(time: String) {
        // Text comparison on created: rows whose timestamp string sorts before time are removed,
        // which matches time order only when both use one fixed-width format.
        val sql = StringBuilder("DELETE" + " FROM " + tableName)
            .append(" WHERE ")
                .append("created")
                .append(" < ").append(DatabaseUtils.sqlEscapeString(time))
            .append(";")

        db.compileStatement(sql.toString()).use { it.execute() }
    }

    /**
     * 指定された通知IDのイベントデータを全削除します。
     *
     * @param noticeIDList 削除対象の通知ID
     */
    fun deleteByNoticeIds(noticeIDList: ArrayList<Int>) {
        // The Int ids are joined by commas into IN(...); for example, [3, 7] gives notice_id IN(3,
        // 7), and every event of each listed notice is deleted.
        val sql = StringBuilder("DELETE" + " FROM " + tableName)
            .append(" WHERE ")
                .append("notice_id")
                .append(" IN(").append(noticeIDList.joinToString(", ")).append(")")
            .append(";")

        db.compileStatement(sql.toString()).use { it.execute() }
    }

    /**
     * 通知イベント数の取得
     */
    fun countEvents(noticeId: Int?, action: String?, date: String?): Int? {
        val builder = StringBuilder(baseSelect())

        // With all three filters null no WHERE is added, and every event is counted.
        if (null != noticeId || null != action || null != date) {
            builder.append(" WHERE ")

            if (null != noticeId) {
                builder.append("notice_id")
                    .append(" = ").append(noticeId)
                // AND is appended only when a later filter follows, so the clause never ends with
                // a dangling AND. Example: noticeId 5, action null and date d give notice_id = 5
                // AND created >= d.
                if (null != action || null != date) builder.append(" AND ")
            }

            if (null != action) {
                builder.append("notice_action")
                    .append(" = ").append(DatabaseUtils.sqlEscapeString(action))
                if (null != date) builder.append(" AND ")
            }

            if (null != date) {
                // created >= date keeps events at or after the given time.
                builder.append("created")
                    .append(" >= ").append(DatabaseUtils.sqlEscapeString(date))
            }
        }

        builder.append(";")

        // The result is the number of rows in the cursor, or 0 when none match, so null is never
        // returned.
        query(builder.toString()).use { cursor ->
            return (if (cursor.moveToFirst()) cursor.count else 0)
        }
    }

    /**
     * 最新の通知イベントを取得
     */
    fun findLatestEvent(noticeId: Int?, action: String?, date: String?): PP3NNoticeEventDBEntity? {
        val builder = StringBuilder(baseSelect())

        if (null != noticeId || null != action || null != date) {
            builder.append(" WHERE ")

            if (null != noticeId) {
                builder.append("notice_id")
                    .append(" = ").append(noticeId)
                if (null != action || null != date) builder.append(" AND ")
            }

            if (null != action) {
                builder.append("notice_action")
                    .append(" = ").append(DatabaseUtils.sqlEscapeString(action))
                if(null != date) builder.append(" AND ")
            }

            if (null != date) {
                builder.append("created")
                    .append(" >= ").append(DatabaseUtils.sqlEscapeString(date))
            }
        }

        // Newest first with LIMIT 1, so at most one row reaches the loop below.
        builder.append(" ORDER BY ")
            .append("created").append(" DESC ")
            .append(" LIMIT 1")
            .append(";")

        query(builder.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                // No match returns null; otherwise the single row is copied, including its _id as
                // a Long.
                return if (cursor.count == 0) null else {
                    var result: PP3NNoticeEventDBEntity? = null
                    for (i in 0 until cursor.count) {
                        result = PP3NNoticeEventDBEntity().apply {
                            setId(cursor.getLong(cursor.getColumnIndex("_id")))

                            setCreated(
                                cursor.getString(cursor.getColumnIndex("created")))
                            setNoticeID(
                                cursor.getInt(cursor.getColumnIndex("notice_id")))
                            setNoticeAction(
                                cursor.getString(cursor.getColumnIndex("notice_action")))
                        }

                        cursor.moveToNext()
                    }
                    result
                }
            } else {
                return null
            }
        }
    }
}
