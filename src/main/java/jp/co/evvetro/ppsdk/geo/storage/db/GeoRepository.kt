/*
 * Derives the mesh code from a geo file path and checks that a DB can take geo writes for that
 * path; GeoDataWriter stores files through it.
 */
package jp.co.evvetro.ppsdk.geo.storage.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * The geo files of the app's S3 folder as GeoDataWriter stores them. A geo file is named after its
 * mesh code: ".../geo/list/<mesh>.json.gz".
 */
class GeoRepository(val context: Context) {

    /**
     * True when db is open for writing and s3FilePath names a geo file (one with a mesh code).
     */
    fun isExists(db: SQLiteDatabase, s3FilePath: String): Boolean {
        // A read-only or closed DB, or a path without a mesh code, is rejected before any write.
        return db.isOpen && !db.isReadOnly && getGeoMesh(s3FilePath) != null
    }

    /**
     * The mesh code of a geo file path (its file name without ".json.gz" and query), or null.
     */
    fun getGeoMesh(s3FilePath: String): String? {
        // For example, "a/geo/list/5339.json.gz?t=1" becomes "5339.json.gz" here and "5339" below.
        val fileName = s3FilePath.substringBefore('?').substringAfterLast('/')
        if (!fileName.endsWith(".json.gz")) return null
        // A bare ".json.gz" name gives an empty mesh code, which comes back as null.
        return fileName.removeSuffix(".json.gz").takeIf { it.isNotEmpty() }
    }
}
