/*
 * Reads geo areas by id from geo_data.
 */
package jp.co.evvetro.ppsdk.geo.storage.db.dao

import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity

/**
 * 位置情報データ
 */
class GeoDataDao(database: SQLiteDatabase) : BaseDao(database, "geo_data") {

    /**
     * The geo areas with the given ids; an empty list when none is stored.
     */
    fun findByIds(geoIDList: ArrayList<Int>): List<PP3GGeoDataDBEntity>? {
        // Returns early so that an empty list never builds "IN()", which SQLite rejects.
        if (geoIDList.isEmpty()) return ArrayList()
        // One placeholder per id; for example, three ids give "?, ?, ?", bound in list order.
        val marks = geoIDList.joinToString(", ") { "?" }
        val result = ArrayList<PP3GGeoDataDBEntity>()
        // Ids are bound as strings, and duplicate ids still return each area row once.
        database.rawQuery(
            selectQuery() + " WHERE geo_id IN($marks);",
            geoIDList.map { it.toString() }.toTypedArray()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(PP3GGeoDataDBEntity().apply {
                    created = cursor.getString(cursor.getColumnIndexOrThrow("created"))
                    geoID = cursor.getInt(cursor.getColumnIndexOrThrow("geo_id"))
                    geoData = cursor.getString(cursor.getColumnIndexOrThrow("geo_data"))
                })
            }
        }
        return result
    }
}
