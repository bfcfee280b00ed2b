/*
 * Reads and maintains the link table that pairs geo tag IDs with geo IDs; each row also carries
 * its own _id and a created time. Reads build SQL text and run it through rawQuery from BaseDao.
 * Each cursor row is copied into a PP3GGeoTagDataAndGeoDataDBEntity, and the cursor is closed in
 * finally. updateCreated refreshes the created time of a single pair, which decides that pair's
 * place in the oldest-first order of loadOldest.
 */
package jp.co.evvetro.ppsdk.geo.storage.db.dao

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndGeoDataDBEntity

/**
 * タグ-状態管理位置情報中間テーブル
 **/
class GeoTagDataAndGeoDataDao (database: SQLiteDatabase) : BaseDao(database, TABLE_NAME) {

    /**
     * geoIDを使い、中間テーブルでそのgeoIDに紐付けされている
     * データを取得する
     *
     * @param geoID
     * 中間テーブルに存在する位置情報と紐付けされて居る状態管理データのgeoID
     *
     * @param geoTagID
     * 中間テーブルに存在する位置情報と紐付けされて居る状態管理データのgeoTagID
     *
     * @return ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>
     * 中間テーブルデータリスト
     *
     */
    fun loadByGeoId(geoID: Int, geoTagID: Int?): ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>? {

        // geoID and geoTagID are Ints, so they are written straight into the SQL text. With geoID
        // 10 and geoTagID 3 the clause is WHERE geo_id = 10 AND geo_tag_id = 3. With a null
        // geoTagID, every link of geo 10 is returned.
        val builder = StringBuilder(selectQuery())
        builder.append(" WHERE ").append(GEO_ID).append(" = ").append(geoID)
        if (geoTagID != null) {
            builder.append(" AND ").append(GEO_TAG_ID).append(" = ").append(geoTagID)
        }
        builder.append(";")

        val geoTagDataAndGeoDataDBList = ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>()

        var cursor: Cursor? = null
        try {
            cursor = rawQuery(builder.toString())
            // No matching row makes moveToFirst false and gives an empty list, not null. Otherwise
            // the loop copies each row once, advancing with moveToNext.
            if (cursor.moveToFirst()) {
                if (0 < cursor.count) {
                    val size: Int = cursor.count
                    for (i in 0 until size) {
                        val geoTagDataAndGeoDataDBEntity = PP3GGeoTagDataAndGeoDataDBEntity()
                        // _id is read as a Long, while both other IDs are read as Int.
                        geoTagDataAndGeoDataDBEntity.id = cursor.getLong(cursor.getColumnIndex(ID))
                        geoTagDataAndGeoDataDBEntity.created = cursor.getString(cursor.getColumnIndex(CREATED))
                        geoTagDataAndGeoDataDBEntity.geoTagID = cursor.getInt(cursor.getColumnIndex(GEO_TAG_ID))
                        geoTagDataAndGeoDataDBEntity.geoID = cursor.getInt(cursor.getColumnIndex(GEO_ID))
                        geoTagDataAndGeoDataDBList.add(geoTagDataAndGeoDataDBEntity)
                        cursor.moveToNext()
                    }
                } else {
                    return null
                }
            }
        } finally {
            cursor?.close()
        }

        return geoTagDataAndGeoDataDBList
    }

    /**
     * 作成順に指定した数分だけデータを取得する
     *
     * @param limit 取得データ数
     *
     * @return ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>
     * タグ-状態管理位置情報リスト
     *
     */
    fun loadOldest(limit: Int): ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>? {
        // Rows are ordered oldest first by created, compared as text, and capped at limit rows; a
        // limit of 0 returns an empty list.
        val queryString = selectQuery() +
                " ORDER BY " +
                CREATED +
                " ASC " +
                " LIMIT " + limit +
                ";"

        val geoTagDataAndGeoDataDBList = ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>()

        var cursor: Cursor? = null
        try {
            cursor = rawQuery(queryString)
            if (cursor.moveToFirst()) {
                if (0 < cursor.count) {
                    val size: Int = cursor.count
                    for (i in 0 until size) {
                        val geoTagDataAndGeoDataDBEntity = PP3GGeoTagDataAndGeoDataDBEntity()
                        geoTagDataAndGeoDataDBEntity.id = cursor.getLong(cursor.getColumnIndex(ID))
                        geoTagDataAndGeoDataDBEntity.created = cursor.getString(cursor.getColumnIndex(CREATED))
                        geoTagDataAndGeoDataDBEntity.geoTagID = cursor.getInt(cursor.getColumnIndex(GEO_TAG_ID))
                        geoTagDataAndGeoDataDBEntity.geoID = cursor.getInt(cursor.getColumnIndex(GEO_ID))
                        geoTagDataAndGeoDataDBList.add(geoTagDataAndGeoDataDBEntity)
                        cursor.moveToNext()
                    }
                } else {
                    return null
                }
            }
        } finally {
            cursor?.close()
        }

        return geoTagDataAndGeoDataDBList
    }

    /**
     * タグ-状態管理位置情報枠内のデータのcreatedを更新する
     *
     * @param geoID
     * 中間テーブルに存在する位置情報と紐付けされて居る状態管理データのgeoID
     *
     * @param geoTagID
     * 中間テーブルに存在する位置情報と紐付けされて居る状態管理データのgeoTagID
     *
     */
    fun updateCreated(geoID: Int, geoTagID: Int) {
        // The pattern has fixed-width, zero-padded fields in UTC, so a later time also sorts later
        // as text, which the ORDER BY in loadOldest relies on.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val now = sdf.format(Date())

        // Touches only the one geo and tag pairing. If no row matches, nothing changes and no
        // error is raised. The new created value moves this link to the end of loadOldest's
        // ascending order.
        val queryString = "UPDATE " +
                TABLE_NAME +
                " SET " + CREATED +
                " = " + DatabaseUtils.sqlEscapeString(now) +
                " WHERE " + GEO_TAG_ID +
                " = " + geoTagID +
                " AND " + GEO_ID +
                " = " + geoID +
                ";"

        // The statement returns no result, and the finally closes it even if execution throws.
        val statement = database.compileStatement(queryString)
        try {
            statement.execute()
        } finally {
            statement.close()
        }

        return
    }

    /**
     * 全てのタグ-状態管理位置情報を取得し数を合計する
     *
     * @return count タグ-状態管理位置情報の合計
     *
     */
    fun count(): Int {
        // The count comes from loading the full select and reading the row count, and an empty
        // table returns 0.
        val queryString = selectQuery() +
                ";"

        var cursor: Cursor? = null
        try {
            cursor = rawQuery(queryString)
            return if (cursor.moveToFirst()) {
                cursor.count
            } else {
                0
            }
        } finally {
            cursor?.close()
        }
    }

    companion object {
        /**
         * _id is the row key read by both load methods. geo_id and geo_tag_id are the columns that
         * GeoStateDao matches against when it filters by tag.
         */
        private const val TABLE_NAME = "geo_tag_data_and_geo_data"
        private const val ID = "_id"
        private const val CREATED = "created"
        private const val GEO_TAG_ID = "geo_tag_id"
        private const val GEO_ID = "geo_id"
    }

}
