/*
 * Opens the log database once the ppsdk3/db directory under the files directory exists, returning
 * null when it cannot be created.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.helper

import android.content.Context

import java.io.File

class LogDatabaseProvider {
	@Synchronized
	fun openLogDatabase(context: Context): LogDatabase? {
		val dbFile = File(context.filesDir.toString() + "/ppsdk3/db/log.ppdb")
		val dbDir = dbFile.parentFile!!
		return when {
			!dbDir.exists() && !dbDir.mkdirs() -> // ディレクトリ作成失敗
				null
			else ->
				LogDatabase(context)
		}
	}
}
