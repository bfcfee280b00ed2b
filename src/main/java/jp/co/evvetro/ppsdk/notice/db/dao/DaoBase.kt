/*
 * Wraps one table of a SQLite database for the notice DAOs. baseSelect gives the full-table select
 * that subclasses extend, and query runs raw SQL without bind arguments.
 */
package jp.co.evvetro.ppsdk.notice.db.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Base of the notice DAOs: one table of the given database.
 */
internal abstract class DaoBase(val db: SQLiteDatabase, val tableName: String) {

    /** The select of every column of the table, without a terminating ";". */
    fun baseSelect(): String = "SELECT * FROM $tableName"

    fun query(sql: String): Cursor = db.rawQuery(sql, null)
}
