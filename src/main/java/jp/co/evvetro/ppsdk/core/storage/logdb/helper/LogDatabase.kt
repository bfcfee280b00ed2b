/*
 * Creates the log_data table that LogDBAccessor writes to; immediate defaults to 0, created is
 * required, and onUpgrade leaves an existing table as it is.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * The log DB (files/ppsdk3/db/log.ppdb): table log_data, the logs waiting to be sent.
 */
class LogDatabase(context: Context) : LogDatabaseHelper(context, "/ppsdk3/db/log.ppdb", VERSION) {
	override fun onCreate(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE IF NOT EXISTS log_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_type TEXT NOT NULL, " +
			"log TEXT NOT NULL, immediate INTEGER NOT NULL DEFAULT 0, created TEXT NOT NULL)")
	}

	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
	}
}
