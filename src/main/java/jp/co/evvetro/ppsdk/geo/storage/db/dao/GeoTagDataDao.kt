/*
 * Looks up one tag row by its id.
 */
package jp.co.evvetro.ppsdk.geo.storage.db.dao

import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity

/**
 * タグデータ
 */
class GeoTagDataDao(database: SQLiteDatabase) : BaseDao(database, "geo_tag_data") {

    /**
     * The tag with the given id, or null when it is not stored.
     */
    fun findById(geoTagID: Int): PP3GGeoTagDataDBEntity? {
        database.rawQuery(selectQuery() + " WHERE geo_tag_id = ?;", arrayOf(geoTagID.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return PP3GGeoTagDataDBEntity().apply {
                created = cursor.getString(cursor.getColumnIndexOrThrow("created"))
                this.geoTagID = cursor.getInt(cursor.getColumnIndexOrThrow("geo_tag_id"))
                geoTagName = cursor.getString(cursor.getColumnIndexOrThrow("geo_tag_name"))
            }
        }
    }
}
