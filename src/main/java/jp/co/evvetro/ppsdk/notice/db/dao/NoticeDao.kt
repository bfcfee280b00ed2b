/*
 * Reads and writes rows of the notice table in SQLite. Each query builds its SQL text with
 * StringBuilder on top of baseSelect(), then maps each cursor row by column name into a
 * PP3NNoticeDBEntity or PP3NNoticeS3FilePathEntity. String values are escaped with
 * DatabaseUtils.sqlEscapeString, except in updateNotice, which binds the id as an argument.
 * Ordering relies on text comparison: S3 paths for paging, and the created column for age.
 * updateNotice fills created with a UTC timestamp in the fixed-width yyyy/MM/dd HH:mm:ss.SSS form,
 * so text order follows time order. Cursors and compiled statements are closed by use blocks.
 */
package jp.co.evvetro.ppsdk.notice.db.dao

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeS3FilePathEntity

/**
 * Passes the notice table name to DaoBase; the db, tableName, baseSelect() and query() members
 * used below are inherited from it.
 */
internal class NoticeDao(db: SQLiteDatabase) :
    DaoBase(db, "notice") {

    /**
     * 指定されたS3ファイルパスより後の通知のS3ファイルパス情報を昇順で取得します。
     *
     * @param s3FilePath 取得済み通知のS3ファイルパス
     * @param limit 取得上限件数
     * @return 通知リスト
     */
    fun listS3FilePathsAfter(s3FilePath: String?, limit: Int): ArrayList<PP3NNoticeS3FilePathEntity>? {
        // Keyset paging on the path: only rows whose notice_s3_file_path sorts after the given
        // one, in ascending text order. Example with paths a/1, a/2, a/3 and limit 2: asking after
        // a/1 returns a/2 and a/3, and passing the last path of one page fetches the next. A null
        // argument is sent as an escaped empty literal.
        val sql = StringBuilder(baseSelect())
            .append(" WHERE ")
                .append("notice_s3_file_path")
                .append(" > ")
                .append(DatabaseUtils.sqlEscapeString(s3FilePath ?: ""))
            .append(" ORDER BY ").append("notice_s3_file_path").append(" ASC ")
            .append(" LIMIT ").append(limit)
            .append(";")

        val result = ArrayList<PP3NNoticeS3FilePathEntity>()

        // When moveToFirst fails the cursor has no rows and the empty list is returned, so no
        // match gives an empty list rather than null.
        query(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                return if (cursor.count == 0) null else {
                    // Walks the rows by count, advancing with moveToNext after each one; only the
                    // path and last update time columns are copied.
                    for (i in 0 until cursor.count) {
                        val entity = PP3NNoticeS3FilePathEntity()
                        entity.setNoticeS3FilePath(
                            cursor.getString(cursor.getColumnIndex("notice_s3_file_path"))
                        )
                        entity.setLastUpdateTime(
                            cursor.getString(cursor.getColumnIndex("last_update_time"))
                        )
                        result.add(entity)
                        cursor.moveToNext()
                    }
                    result
                }
            } else {
                return result
            }
        }
    }

    /**
     * 指定されたS3ファイルパスをもつ通知を削除します。
     *
     * @param noticeS3FilePath 削除するS3ファイルパス
     */
    fun deleteByS3FilePath(noticeS3FilePath: String) {
        val sql = StringBuilder("DELETE" + " FROM " + tableName)
            .append(" WHERE ")
                .append("notice_s3_file_path")
                .append(" = ").append(DatabaseUtils.sqlEscapeString(noticeS3FilePath))
            .append(";")

        // compileStatement plus execute runs the DELETE with no result set, and use closes the
        // statement. Every row with an equal path is removed, so duplicates go together.
        db.compileStatement(sql.toString()).use { it.execute() }
    }

    /**
     * 登録日時の昇順で指定件数までの通知情報を取得します。
     *
     * @param limit 取得上限件数
     * @return 通知リスト
     */
    fun listOldestNotices(limit: Int): ArrayList<PP3NNoticeDBEntity>? {
        // Oldest first by created. Because created is text, the order is chronological only for
        // values in the fixed-width format that updateNotice writes. With limit 3 and five rows,
        // the three earliest timestamps come back.
        val sql = StringBuilder(baseSelect())
            .append(" ORDER BY ").append("created").append(" ASC ")
            .append(" LIMIT ").append(limit)
            .append(";")

        val result = ArrayList<PP3NNoticeDBEntity>()

        // An empty table reaches the else branch and yields an empty list.
        query(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                return if (cursor.count == 0) null else {
                    for (i in 0 until cursor.count) {
                        // Each row is copied into a fresh entity with all five columns, so the
                        // list holds complete records.
                        result.add(PP3NNoticeDBEntity().apply {
                            setCreated(
                                cursor.getString(cursor.getColumnIndex("created"))
                            )
                            setNoticeID(
                                cursor.getInt(cursor.getColumnIndex("notice_id"))
                            )
                            setNoticeData(
                                cursor.getString(cursor.getColumnIndex("notice_data"))
                            )
                            setNoticeS3FilePath(
                                cursor.getString(cursor.getColumnIndex("notice_s3_file_path"))
                            )
                            setLastUpdateTime(
                                cursor.getString(cursor.getColumnIndex("last_update_time"))
                            )
                        })
                        cursor.moveToNext()
                    }
                    result
                }
            } else {
                return result
            }
        }
    }

    /**
     * 指定された通知IDに紐づくデータを取得します。
     *
     * @param noticeId 取得する通知ID
     * @return 通知情報
     */
    fun findByNoticeId(noticeId: Int): PP3NNoticeDBEntity? {
        // noticeId is an Int, so it is appended directly and needs no quoting.
        val sql = StringBuilder(baseSelect())
            .append(" WHERE ")
                .append("notice_id")
                .append(" = ").append(noticeId)
            .append(";")

        query(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                return if (cursor.count == 0) null else {
                    var result: PP3NNoticeDBEntity? = null
                    // If several rows share the id, each pass replaces result, so the last row the
                    // cursor returns wins; with no match the method returns null.
                    for (i in 0 until cursor.count) {
                        result = PP3NNoticeDBEntity().apply {
                            setCreated(
                                cursor.getString(cursor.getColumnIndex("created"))
                            )
                            setNoticeID(
                                cursor.getInt(cursor.getColumnIndex("notice_id"))
                            )
                            setNoticeData(
                                cursor.getString(cursor.getColumnIndex("notice_data"))
                            )
                            setNoticeS3FilePath(
                                cursor.getString(cursor.getColumnIndex("notice_s3_file_path"))
                            )
                            setLastUpdateTime(
                                cursor.getString(cursor.getColumnIndex("last_update_time"))
                            )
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

    /**
     * テーブルに登録された通知数を取得します。
     *
     * @return 通知数
     */
    fun countNotices(): Int {
        // The count is the row count of the cursor over the plain select, so every row is loaded
        // to get the number; an empty table yields 0.
        val sql = StringBuilder(baseSelect())
            .append(";")

        query(sql.toString()).use { cursor ->
            return if (cursor.moveToFirst()) cursor.count else 0
        }
    }


    /**
     * 通知情報を更新します。
     *
     * @param noticeData 更新する通知情報
     * @return 通知ID
     */
    fun updateNotice(noticeData: PP3NNoticeDBEntity): Int? {
        // created is always replaced with the current time, so an update moves the notice to the
        // newest end of listOldestNotices. The other columns come from the entity, including its
        // own last_update_time.
        val values = ContentValues().apply {
            // 登録日時
            put("created", SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply {
                // UTC keeps the stored text independent of the device time zone, so comparisons
                // stay consistent when the zone changes.
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date()))

            // 通知ID
            put("notice_id", noticeData.getNoticeID())
            // 通知データ
            put("notice_data", noticeData.getNoticeData())
            // 通知ファイルパス
            put("notice_s3_file_path", noticeData.getNoticeS3FilePath())
            // 最終更新日時
            put("last_update_time", noticeData.getLastUpdateTime())
        }

        // The id is bound as the ? argument to select the row. notice_id is also written into
        // values with the same number.
        val whereArgs = arrayOf(noticeData.getNoticeID().toString())

        // 登録日時を更新時刻で上書き（書式が空の場合は null）
        values.put("created",
            if (TextUtils.isEmpty("yyyy/MM/dd HH:mm:ss.SSS")) {
                null
            } else {
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date())
            }
        )

        // db.update returns the number of changed rows; 0 means no notice had this id, and nothing
        // is inserted in that case.
        val updatedRows = db.update(
            tableName, values, "notice_id = ?",
            whereArgs
        )
        // The id is returned when at least one row changed; null signals that no row matched.
        return if (updatedRows > 0) noticeData.getNoticeID() else null
    }

}
