/*
 * Creates the location_data schema for any location DB file; subclasses only change the file path,
 * so the legacy and logger DBs are opened with this same schema. CREATE TABLE IF NOT EXISTS keeps
 * a table an older file already has.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * The location DB (files/ppsdk3/db/location.ppdb): table location_data.
 */
open class LocationDatabase(context: Context, dbName: String = "/ppsdk3/db/location.ppdb") :
	LogDatabaseHelper(context, dbName, VERSION) {
	override fun onCreate(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE IF NOT EXISTS location_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL NOT NULL, " +
			"longitude REAL NOT NULL, accuracy REAL, provider TEXT, location_time INTEGER, created TEXT NOT NULL)")
	}

	/**
	 * Empty, so a version change never alters an existing table.
	 */
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
	}
}

/**
 * The location DB the previous SDK generation left (files/ppsdk2/db/location.ppdb).
 */
class LegacyLocationDatabase(context: Context) : LocationDatabase(context, "/ppsdk2/db/location.ppdb")

/**
 * The location DB the older logger left (files/db/profilepassportlogger/pplogger_location.ppdb).
 */
class LoggerLocationDatabase(context: Context) :
	LocationDatabase(context, "/db/profilepassportlogger/pplogger_location.ppdb")
