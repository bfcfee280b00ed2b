/*
 * Holds the open database and table name a DAO works on, with helpers for a plain SELECT * and an
 * argument-less raw query whose cursor the caller closes.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Base of the log and location DAOs: one table of an open database.
 */
abstract class BaseDao(val db: SQLiteDatabase, val tableName: String) {
	fun selectQuery(): String = "SELECT * FROM $tableName"

	fun rawQuery(sql: String): Cursor = db.rawQuery(sql, null)
}
