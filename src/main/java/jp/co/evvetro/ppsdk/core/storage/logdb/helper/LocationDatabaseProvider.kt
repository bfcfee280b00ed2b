/*
 * Opens the location databases under the app files directory. The current one first makes sure its
 * ppsdk3/db directory exists and returns null if the directory cannot be created. The legacy and
 * logger ones are returned only when their file already exists as a regular file.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.helper

import android.content.Context

import java.io.File

class LocationDatabaseProvider {
	@Synchronized
	fun openLocationDb(context: Context): LocationDatabase? {
		val dbFile = File(context.filesDir.toString() + "/ppsdk3/db/location.ppdb")
		val dbDir = dbFile.parentFile!!
		return when {
			!dbDir.exists() && !dbDir.mkdirs() -> // ディレクトリ作成失敗
				null
			else ->
				LocationDatabase(context)
		}
	}

	@Synchronized
	fun openLegacyLocationDb(context: Context): LegacyLocationDatabase? {
		val dbFile = File(context.filesDir.toString() + "/ppsdk2/db/location.ppdb")

		return if (dbFile.exists() && dbFile.isFile) {
			LegacyLocationDatabase(context)
		} else {
			null
		}
	}

	@Synchronized
	fun openLoggerLocationDb(context: Context): LoggerLocationDatabase? {
		val dbFile = File(context.filesDir.toString() + "/db/profilepassportlogger/pplogger_location.ppdb")

		return if (dbFile.exists() && dbFile.isFile) {
			LoggerLocationDatabase(context)
		} else {
			null
		}
	}
}
