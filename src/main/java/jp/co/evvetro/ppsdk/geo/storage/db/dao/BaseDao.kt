/*
 * Base class that ties each geo DAO to one open database and table name, and gives it the plain
 * select of that table.
 */
package jp.co.evvetro.ppsdk.geo.storage.db.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Base of the geo DAOs: one table of the geo database.
 */
abstract class BaseDao(val database: SQLiteDatabase, val tableName: String) {

    /** The select of every column of the table, without a terminating ";". */
    fun selectQuery(): String = "SELECT * FROM $tableName"

    /**
     * Runs SQL with no bind arguments, so values must already be in the text.
     */
    fun rawQuery(sql: String): Cursor = database.rawQuery(sql, null)
}
