/*
 * Reads, writes and prunes rows of the geo_state table, which are looked up by geo ID and hold a
 * state plus several time strings. Every read builds SQL text and runs it through rawQuery from
 * BaseDao. It then copies the cursor row by row into PP3GGeoStateDBEntity objects and closes the
 * cursor in a finally block. Every delete compiles one statement, runs it and closes it.
 * loadByTagId reaches geo_state through geo_data and the tag link table, so it relies on those
 * tables sharing the geo_id column. Pruning compares time columns as text, so callers must pass
 * times in the same format the rows store.
 */
package jp.co.evvetro.ppsdk.geo.storage.db.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity

/**
 * 状態管理データアクセスオブジェクト
 **/
class GeoStateDao (database: SQLiteDatabase) : BaseDao(database, TABLE_NAME) {

    /**
     * 指定したgeoIDのリストを使って状態管理データを取得する
     *
     * @param geoIDList
     * 状態管理データを取得するgeoIDのリスト
     *
     * @return ArrayList<PP3GGeoStateDBEntity>
     * 状態管理データリスト
     *
     */
    fun loadByGeoIds(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>? {

        // The IDs are written straight into the SQL text. For example, [3, 7] becomes "3, 7" and
        // the clause becomes IN(3, 7). An empty list gives IN(), which SQLite accepts and which
        // matches no row.
        val geoIDString = geoIDList.joinToString(", ")
        val queryString = selectQuery() +
                " WHERE " + GEO_ID + " IN(" + geoIDString + ");"
        val geoStateDataList = ArrayList<PP3GGeoStateDBEntity>()

        // The cursor is declared outside try so that finally can close it on every exit, including
        // an exception thrown while reading rows.
        var cursor: Cursor? = null
        try {
            cursor = rawQuery(queryString)
            // moveToFirst is false when no row matched, and the method then returns the empty list
            // rather than null.
            if (cursor.moveToFirst()) {
                if (0 < cursor.count) {
                    val size: Int = cursor.count
                    // Each row is visited once: the body reads the current row and moveToNext
                    // advances, so after size steps every row has been copied.
                    for (i in 0 until size) {
                        val geoStateDBEntity = PP3GGeoStateDBEntity()
                        // Columns are found by name, so the copy does not depend on the column
                        // order of the select statement.
                        geoStateDBEntity.created = cursor.getString(cursor.getColumnIndex(CREATED))
                        geoStateDBEntity.geoID = cursor.getInt(cursor.getColumnIndex(GEO_ID))
                        geoStateDBEntity.geoState = cursor.getString(cursor.getColumnIndex(GEO_STATE))
                        geoStateDBEntity.geoAtTime = cursor.getString(cursor.getColumnIndex(GEO_AT_TIME))
                        geoStateDBEntity.geoLeftTime = cursor.getString(cursor.getColumnIndex(GEO_LEFT_TIME))
                        geoStateDBEntity.geoInsideTime = cursor.getString(cursor.getColumnIndex(GEO_INSIDE_TIME))
                        geoStateDBEntity.geoRegistTime = cursor.getString(cursor.getColumnIndex(GEO_REGIST_TIME))
                        geoStateDBEntity.geoRemoveTime = cursor.getString(cursor.getColumnIndex(GEO_REMOVE_TIME))
                        geoStateDataList.add(geoStateDBEntity)
                        cursor.moveToNext()
                    }
                } else {
                    return null
                }
            }
        } finally {
            cursor?.close()
        }

        return geoStateDataList
    }

    /**
     *
     * TagIDを使って状態管理データを取得する
     *
     * @param tagId
     * 状態管理データを取得するTagID
     *
     * @return ArrayList<PP3GGeoStateDBEntity>
     * 状態管理データリスト
     *
     */
    fun loadByTagId(tagId: Int): ArrayList<PP3GGeoStateDBEntity>? {

        // The LEFT JOIN starts from geo_data, so every geo row linked to the tag appears even when
        // it has no geo_state row; in that case the state and time fields read as null. created
        // and geo_id come from geo_data, not geo_state. EXISTS keeps one result per geo row even
        // when the link table holds the same geo and tag pair more than once. tagId is an Int, so
        // tag 4 is written as TG.geo_tag_id = 4.
        val queryString =
            "SELECT GD." + CREATED + ", GD." + GEO_ID + ", GS." + GEO_STATE + ", GS." + GEO_AT_TIME + ", GS." + GEO_LEFT_TIME + ", GS." + GEO_INSIDE_TIME + ", GS." + GEO_REGIST_TIME + ", GS." + GEO_REMOVE_TIME +
            " FROM " + TABLE_GEO_DATA + " AS GD" +
            " LEFT JOIN " + TABLE_NAME + " AS GS" +
            " ON GD." + GEO_ID + " = GS." + GEO_ID +
            " WHERE EXISTS" +
            " ( " +
            " SELECT * " +
            " FROM " + TABLE_GEO_TAG_AND_GEO_DATA + " AS TG" +
            " WHERE GD." + GEO_ID + " = TG." + GEO_ID +
            " AND TG." + GEO_TAG_ID + " = " + tagId +
            ");"
        val geoStateDataList = ArrayList<PP3GGeoStateDBEntity>()

        var cursor: Cursor? = null
        try {
            cursor = rawQuery(queryString)
            // This is the same cursor walk as loadByGeoIds, and no linked geo row gives an empty
            // list.
            if (cursor.moveToFirst()) {
                if (0 < cursor.count) {
                    val size: Int = cursor.count
                    for (i in 0 until size) {
                        val geoStateDBEntity = PP3GGeoStateDBEntity()
                        geoStateDBEntity.created = cursor.getString(cursor.getColumnIndex(CREATED))
                        geoStateDBEntity.geoID = cursor.getInt(cursor.getColumnIndex(GEO_ID))
                        geoStateDBEntity.geoState = cursor.getString(cursor.getColumnIndex(GEO_STATE))
                        geoStateDBEntity.geoAtTime = cursor.getString(cursor.getColumnIndex(GEO_AT_TIME))
                        geoStateDBEntity.geoLeftTime = cursor.getString(cursor.getColumnIndex(GEO_LEFT_TIME))
                        geoStateDBEntity.geoInsideTime = cursor.getString(cursor.getColumnIndex(GEO_INSIDE_TIME))
                        geoStateDBEntity.geoRegistTime = cursor.getString(cursor.getColumnIndex(GEO_REGIST_TIME))
                        geoStateDBEntity.geoRemoveTime = cursor.getString(cursor.getColumnIndex(GEO_REMOVE_TIME))
                        geoStateDataList.add(geoStateDBEntity)
                        cursor.moveToNext()
                    }
                } else {
                    return null
                }
            }
        } finally {
            cursor?.close()
        }

        return geoStateDataList
    }

    /**
     * 新しい状態管理データを挿入する
     *
     * @param geoStateData
     * 状態管理データ
     *
     * @return Int
     * 状態管理データのgeoID
     *
     */
    fun insert(geoStateData: PP3GGeoStateDBEntity): Int? {
        val values = ContentValues()

        // set date
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val now = sdf.format(Date())
        values.put(CREATED, now)

        values.put(GEO_ID, geoStateData.geoID)
        values.put(GEO_STATE, geoStateData.geoState)
        values.put(GEO_AT_TIME, geoStateData.geoAtTime)
        values.put(GEO_LEFT_TIME, geoStateData.geoLeftTime)
        values.put(GEO_INSIDE_TIME, geoStateData.geoInsideTime)
        values.put(GEO_REGIST_TIME, geoStateData.geoRegistTime)
        values.put(GEO_REMOVE_TIME, geoStateData.geoRemoveTime)

        // ContentValues keeps one value per key, so this put replaces the time put above, and the
        // stored created value is the one from TimestampProvider.
        values.put(CREATED, TimestampProvider.getTimestamp())
        // With a null nullColumnHack, insert returns the new row ID, or -1 when the insert fails.
        val result = database.insert(TABLE_NAME, null, values)
        // Any row ID from 0 up counts as success, and the caller gets back the entity's geoID
        // rather than the row ID. For example, row 12 stored for geoID 5 returns 5.
        return if (-1L < result) {
            geoStateData.geoID
        } else {
            null
        }
    }

    /**
     * 状態管理枠内の状態管理データを更新する
     *
     * @param geoStateData
     * 状態管理データ
     *
     * @return Int
     * 状態管理データのgeoID
     *
     */
    fun update(geoStateData: PP3GGeoStateDBEntity): Int? {
        val values = ContentValues()

        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val now = sdf.format(Date())
        values.put(CREATED, now)
        values.put(GEO_ID, geoStateData.geoID)
        values.put(GEO_STATE, geoStateData.geoState)
        values.put(GEO_AT_TIME, geoStateData.geoAtTime)
        values.put(GEO_LEFT_TIME, geoStateData.geoLeftTime)
        values.put(GEO_INSIDE_TIME, geoStateData.geoInsideTime)
        values.put(GEO_REGIST_TIME, geoStateData.geoRegistTime)
        values.put(GEO_REMOVE_TIME, geoStateData.geoRemoveTime)

        // Rows are matched by geo_id. created is rewritten too, so an updated row moves to the end
        // of loadOldest's order and is not removed by deleteCreatedBefore until it ages again.
        val selection = "$GEO_ID = ?"
        // The ID is passed as a bound argument instead of being written into the SQL text.
        val selectionArgs = arrayOf(geoStateData.geoID.toString())
        // As in insert, this put replaces the created value set above.
        values.put(CREATED, TimestampProvider.getTimestamp())
        // update returns the number of rows it changed.
        val result = database.update(TABLE_NAME, values, selection, selectionArgs)

        // Zero changed rows also passes this test, so a geoID with no stored row still returns the
        // geoID. The result does not tell a real update apart from one that matched nothing.
        return if (-1 < result) {
            geoStateData.geoID
        } else {
            null
        }
    }

    /**
     * 作成順に指定した数分だけ状態管理データを取得する
     *
     * @param limit 取得データ数
     *
     * @return ArrayList<PP3GGeoStateDBEntity>
     * 状態管理データリスト
     *
     */
    fun loadOldest(limit: Int): ArrayList<PP3GGeoStateDBEntity>? {
        // Rows are sorted by created as text, so oldest first holds only while stored created
        // values compare in time order as strings. limit is written into the SQL: 0 returns an
        // empty list, and SQLite treats a negative limit as no limit.
        val queryString = selectQuery() +
                " " +
                "ORDER BY " +
                CREATED +
                " ASC" +
                " LIMIT " + limit +
                ";"
        val geoStateDataList = ArrayList<PP3GGeoStateDBEntity>()

        var cursor: Cursor? = null
        try {
            cursor = rawQuery(queryString)
            // This is the same cursor walk as loadByGeoIds.
            if (cursor.moveToFirst()) {
                if (0 < cursor.count) {
                    val size: Int = cursor.count
                    for (i in 0 until size) {
                        val geoStateDBEntity = PP3GGeoStateDBEntity()
                        geoStateDBEntity.created = cursor.getString(cursor.getColumnIndex(CREATED))
                        geoStateDBEntity.geoID = cursor.getInt(cursor.getColumnIndex(GEO_ID))
                        geoStateDBEntity.geoState = cursor.getString(cursor.getColumnIndex(GEO_STATE))
                        geoStateDBEntity.geoAtTime = cursor.getString(cursor.getColumnIndex(GEO_AT_TIME))
                        geoStateDBEntity.geoLeftTime = cursor.getString(cursor.getColumnIndex(GEO_LEFT_TIME))
                        geoStateDBEntity.geoInsideTime = cursor.getString(cursor.getColumnIndex(GEO_INSIDE_TIME))
                        geoStateDBEntity.geoRegistTime = cursor.getString(cursor.getColumnIndex(GEO_REGIST_TIME))
                        geoStateDBEntity.geoRemoveTime = cursor.getString(cursor.getColumnIndex(GEO_REMOVE_TIME))
                        geoStateDataList.add(geoStateDBEntity)
                        cursor.moveToNext()
                    }
                } else {
                    return null
                }
            }
        } finally {
            cursor?.close()
        }

        return geoStateDataList
    }

    /**
     * 全ての状態管理データを取得し数を合計する
     *
     * @return count 状態管理データの合計
     *
     */
    fun count(): Int {
        // The count comes from loading the full select and reading the cursor's row count.
        val queryString = selectQuery() +
                ";"

        var cursor: Cursor? = null
        try {
            cursor = rawQuery(queryString)
            // An empty table makes moveToFirst false and gives 0. The finally still closes the
            // cursor after the return value is computed.
            return if (cursor.moveToFirst()) {
                cursor.count
            } else {
                0
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * 指定した時刻以前の退所済み状態管理データを1000個削除する
     * 退所済みで退所時刻が早いものから1000個、削除する
     *
     * @param time 指定した時刻
     *
     */
    fun deleteOutBefore(time: String) {
        // The inner select picks up to 1000 geo IDs whose state is "out" and whose left time sorts
        // before time, earliest left time first. The outer delete then removes the rows with those
        // IDs, so callers can repeat the call until nothing older is left. Both strings go through
        // sqlEscapeString, which wraps them in quotes and doubles any single quote. The comparison
        // is on text, so time must use the stored format of geo_left_time.
        val queryString = "DELETE FROM " +
                TABLE_NAME +
                " WHERE " + GEO_ID +
                " IN ( " +
                " SELECT " + GEO_ID +
                " FROM " + TABLE_NAME +
                " WHERE " + GEO_LEFT_TIME +
                " < " + DatabaseUtils.sqlEscapeString(time) +
                " AND " + GEO_STATE +
                " = " + DatabaseUtils.sqlEscapeString(GEO_STATE_OUT) +
                " ORDER BY " + GEO_LEFT_TIME +
                " LIMIT 1000" +
                ");"

        // compileStatement parses the SQL and execute runs it without a result. The finally closes
        // the statement even if execution throws.
        val statement = database.compileStatement(queryString)
        try {
            statement.execute()
        } finally {
            statement.close()
        }

        return
    }

    /**
     * 指定した時刻以前の状態管理データを全て削除する
     *
     * @param time 指定した時刻
     *
     */
    fun deleteCreatedBefore(time: String) {
        // Unlike deleteOutBefore, there is no state filter and no 1000-row cap: every row whose
        // created text sorts before time is removed in one statement.
        val queryString = "DELETE FROM " +
                TABLE_NAME +
                " WHERE " + CREATED +
                " < " + DatabaseUtils.sqlEscapeString(time) +
                ";"

        val statement = database.compileStatement(queryString)
        try {
            statement.execute()
        } finally {
            statement.close()
        }

        return
    }

    /**
     * 指定したgeoIDの状態管理データを全て削除する
     *
     * @param geoIDList 状態管理データを削除するgeoIDのリスト
     *
     */
    fun deleteByGeoIds(geoIDList: ArrayList<Int>) {
        // This builds the same ID list as loadByGeoIds. For example, [2, 9] deletes rows with
        // geo_id 2 or 9, and an empty list gives IN() and deletes nothing.
        val geoIDString = geoIDList.joinToString(", ")
        val queryString = "DELETE FROM " +
                TABLE_NAME +
                " WHERE " + GEO_ID +
                " IN(" + geoIDString + ")" +
                ";"

        val statement = database.compileStatement(queryString)
        try {
            statement.execute()
        } finally {
            statement.close()
        }

        return
    }

    companion object {
        /**
         * These table and column names are shared by every query in this class. TABLE_GEO_DATA and
         * TABLE_GEO_TAG_AND_GEO_DATA appear only in the join in loadByTagId.
         */
        private const val TABLE_NAME = "geo_state"
        private const val TABLE_GEO_DATA = "geo_data"
        private const val TABLE_GEO_TAG_AND_GEO_DATA = "geo_tag_data_and_geo_data"
        private const val CREATED = "created"
        private const val GEO_ID = "geo_id"
        private const val GEO_TAG_ID = "geo_tag_id"
        private const val GEO_STATE = "geo_state"
        private const val GEO_AT_TIME = "geo_at_time"
        private const val GEO_LEFT_TIME = "geo_left_time"
        private const val GEO_INSIDE_TIME = "geo_inside_time"
        private const val GEO_REGIST_TIME = "geo_regist_time"
        private const val GEO_REMOVE_TIME = "geo_remove_time"
        /**
         * This state value marks a row as left, and deleteOutBefore removes only rows in this
         * state.
         */
        private const val GEO_STATE_OUT = "out"
    }

}
