/*
 * Queries the links between tags and notices: by tag, notice and inside push id; by geo area and
 * event; or by inside push id alone. Every query maps its rows through read, and use closes each
 * cursor.
 */
package jp.co.evvetro.ppsdk.geo.storage.db.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndNoticeDataDBEntity

/**
 * タグ-通知中間テーブル
 */
class GeoTagDataAndNoticeDataDao(database: SQLiteDatabase) :
    BaseDao(database, "geo_tag_data_and_notice_data") {

    /**
     * The links of one tag and notice; a null insidePushID matches the rows without one.
     */
    fun loadByIds(geoTagID: Int, noticeID: Int, insidePushID: Int?): List<PP3GGeoTagDataAndNoticeDataDBEntity>? {
        // idWhere builds the same filter that updateCreated uses, so both always touch the same
        // rows.
        val (where, args) = idWhere(geoTagID, noticeID, insidePushID)
        database.rawQuery("${selectQuery()} WHERE $where;", args).use { return read(it) }
    }

    /**
     * Refreshes created of the links that loadByIds finds for the same ids.
     */
    fun updateCreated(geoTagID: Int, noticeID: Int, insidePushID: Int?) {
        val (where, args) = idWhere(geoTagID, noticeID, insidePushID)
        val values = ContentValues()
        // Every matching row gets the same new timestamp.
        values.put("created", TimestampProvider.getTimestamp())
        database.update(tableName, values, where, args)
    }

    /**
     * The links whose tag is linked to the given geo area, for one event ("in", "out", "inside").
     */
    fun loadByGeoIdAndEvent(geoID: Int, event: String): List<PP3GGeoTagDataAndNoticeDataDBEntity> {
        // Joins through geo_tag_data_and_geo_data, so one area yields the links of all its tags;
        // PP3GGeoController passes the TriggerEventType name as event.
        database.rawQuery(
            "${selectQuery()} WHERE event = ? AND geo_tag_id IN " +
                "(SELECT geo_tag_id FROM geo_tag_data_and_geo_data WHERE geo_id = ?);",
            arrayOf(event, geoID.toString())
        ).use { return read(it) }
    }

    /**
     * The links that an inside push with the given id names.
     */
    fun loadByInsidePushId(insidePushID: Int): List<PP3GGeoTagDataAndNoticeDataDBEntity> {
        database.rawQuery("${selectQuery()} WHERE inside_push_id = ?;", arrayOf(insidePushID.toString()))
            .use { return read(it) }
    }

    /**
     * A null id needs IS NULL, because "= ?" never matches a NULL column in SQL.
     */
    private fun idWhere(geoTagID: Int, noticeID: Int, insidePushID: Int?): Pair<String, Array<String>> =
        if (insidePushID != null) {
            Pair(
                "geo_tag_id = ? AND notice_id = ? AND inside_push_id = ?",
                arrayOf(geoTagID.toString(), noticeID.toString(), insidePushID.toString())
            )
        } else {
            Pair("geo_tag_id = ? AND notice_id = ? AND inside_push_id IS NULL", arrayOf(geoTagID.toString(), noticeID.toString()))
        }

    /**
     * Reads from the cursor's current position to its end; the caller owns and closes the cursor.
     */
    private fun read(cursor: Cursor): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity> {
        val result = ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>()
        while (cursor.moveToNext()) {
            result.add(PP3GGeoTagDataAndNoticeDataDBEntity().apply {
                created = cursor.getString(cursor.getColumnIndexOrThrow("created"))
                geoTagID = cursor.getInt(cursor.getColumnIndexOrThrow("geo_tag_id"))
                noticeID = cursor.getInt(cursor.getColumnIndexOrThrow("notice_id"))
                event = cursor.getString(cursor.getColumnIndexOrThrow("event"))
                val col = cursor.getColumnIndexOrThrow("inside_push_id")
                // A NULL column is kept as null rather than read as 0.
                insidePushID = if (cursor.isNull(col)) null else cursor.getInt(col)
            })
        }
        return result
    }
}
