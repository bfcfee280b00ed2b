/*
 * Base SQLite helper whose database path is the files directory joined directly to dbName, so
 * dbName must start with a separator.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.helper

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

abstract class LogDatabaseHelper(context: Context, dbName: String, version: Int) :
	SQLiteOpenHelper(context, context.filesDir.toString() + dbName, null, version) {
	companion object {
		@JvmField
		val VERSION: Int = 1
	}
}
