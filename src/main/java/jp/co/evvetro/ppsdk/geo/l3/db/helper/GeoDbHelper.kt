/*
 * Owns the geo DB schema and its one process-wide helper. Tables tie geo files to areas, areas to
 * tags, and tags to notices, plus the user's state per area. Callers lock on GeoDbHelper itself
 * and close the helper after each use, and getInstance makes sure the DB folder exists first.
 */
package jp.co.evvetro.ppsdk.geo.l3.db.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * files/ppsdk3/db/geo.ppdb: geo areas, their tags, the notices linked to the tags and the user's
 * state in each area.
 */
class GeoDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "${context.filesDir}$DB_NAME", null, 1) {

    /**
     * Every table has an AUTOINCREMENT row id, and ids used for joins are separate NOT NULL
     * integer columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // geo_data holds each area as JSON text; PP3GGeoController reads lat, lng and radius from
        // it.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS geo_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, " +
                "geo_id INTEGER NOT NULL, geo_data TEXT)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS geo_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, " +
                "geo_id INTEGER NOT NULL, geo_state TEXT, geo_at_time TEXT, geo_left_time TEXT, " +
                "geo_inside_time TEXT, geo_regist_time TEXT, geo_remove_time TEXT)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS geo_tag_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, " +
                "geo_tag_id INTEGER NOT NULL, geo_tag_name TEXT)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS geo_tag_data_and_geo_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "created TEXT, geo_tag_id INTEGER NOT NULL, geo_id INTEGER NOT NULL)"
        )
        // event matches the event name that PP3GGeoController passes, and a NULL inside_push_id
        // means the link is not tied to any inside push.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS geo_tag_data_and_notice_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "created TEXT, geo_tag_id INTEGER NOT NULL, notice_id INTEGER NOT NULL, event TEXT, " +
                "inside_push_id INTEGER)"
        )
        // The row id is the geo_s3_file_path_id that geo_data_and_s3file points at.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS geo_s3file_path (geo_s3_file_path_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "created TEXT, geo_s3_file_path TEXT NOT NULL, last_update_time TEXT, geo_mesh TEXT, " +
                "update_flag INTEGER)"
        )
        // Links a geo file row to each area it holds; removeFile deletes these links by file path.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS geo_data_and_s3file (_id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, " +
                "geo_s3_file_path_id INTEGER NOT NULL, geo_id INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        /**
         * Starts with "/" because it is appended directly to filesDir.
         */
        private const val DB_NAME = "/ppsdk3/db/geo.ppdb"
        private var instance: GeoDbHelper? = null

        /**
         * One helper for the process; callers may close it, the next use opens it again. Null when
         * the DB folder cannot be made.
         */
        @Synchronized
        fun getInstance(context: Context): SQLiteOpenHelper? {
            // The path always has a parent folder, so the non-null assertion holds.
            val dir = File("${context.filesDir}$DB_NAME").parentFile!!
            // Null when the folder is missing and cannot be created; all callers return early on
            // null.
            if (!dir.exists() && !dir.mkdirs()) {
                return null
            }
            // Built from the application context, so the helper does not keep an Activity alive.
            return instance ?: GeoDbHelper(context.applicationContext).also { instance = it }
        }
    }
}
