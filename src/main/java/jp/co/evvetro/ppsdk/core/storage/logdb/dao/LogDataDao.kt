package jp.co.evvetro.ppsdk.core.storage.logdb.dao

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import java.util.ArrayList

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity

class LogDataDao(db: SQLiteDatabase) : BaseDao(db, "log_data") {

	fun queryLogs(logType: String?, immediate: Boolean?, beforeId: Long?, limit: Int): ArrayList<PP3CLogDBEntity>? {
		val query = StringBuilder(selectQuery())

		// The WHERE clause is built only when logType, beforeId or immediate is set. Each condition
		// adds " AND " only when a later one will follow, so the SQL never ends in a dangling AND.
		if (logType != null || beforeId != null || immediate != null) {
			query.append(" WHERE ")
			if (logType != null) {
				// sqlEscapeString wraps the value in quotes and doubles any embedded quote, so
				// logType cannot end the literal early.
				query.append("log_type = ").append(DatabaseUtils.sqlEscapeString(logType))
				if (beforeId != null || immediate != null) {
					query.append(" AND ")
				}
			}
			if (beforeId != null) {
				query.append("_id < ").append(beforeId)
				if (immediate != null) {
					query.append(" AND ")
				}
			}
			if (immediate != null) {
				query.append("immediate = ")
				if (immediate) {
					query.append(1)
				} else {
					query.append(0)
				}
			}
		}
		// Newest rows come first, the higher id first within the same created time, so that paging by
		// beforeId skips none. For example, limit 50 returns at most the 50 newest matching rows.
		query.append(" ORDER BY created desc, _id desc LIMIT ").append(limit).append(";")
		val logList = ArrayList<PP3CLogDBEntity>()
		val cursor = rawQuery(query.toString())

		try {
			if (cursor.moveToFirst()) {
				val size = cursor.count
				if (size == 0)
					return null

				var i = 0
				while (i < size) {
					val id = cursor.getLong(cursor.getColumnIndex("_id"))
					val type = cursor.getString(cursor.getColumnIndex("log_type"))
					val log = cursor.getString(cursor.getColumnIndex("log"))
					val immediate2 = cursor.getInt(cursor.getColumnIndex("immediate")) == 1
					val created = cursor.getString(cursor.getColumnIndex("created"))

					val l = PP3CLogDBEntity(id, type, log, immediate2, created)

					logList.add(l)
					cursor.moveToNext()
					++i
				}
			}
		} finally {
			// Closed in finally so the cursor is released even if a column read throws.
			cursor.close()
		}

		return logList
	}

	/**
	 * Counts by selecting every row and reading the cursor size. An empty table gives 0.
	 */
	fun count(): Int {
		val query = StringBuilder(selectQuery()).append(";")
		val cursor = rawQuery(query.toString())
		try {
			if (cursor.moveToFirst()) {
				return cursor.count
			}
		} finally {
			cursor.close()
		}
		return 0
	}

	fun deleteByIds(idList: ArrayList<*>) {
		val sql = StringBuilder("DELETE FROM ").append(tableName)
		var ids = StringBuilder()
		sql.append(" WHERE _id IN(")
		for (id in idList) {
			// Every element must be a Number. Anything else throws ClassCastException here.
			val l = (id as Number).toLong()
			if (ids.isNotEmpty()) ids.append(", ")
			ids.append(l)
		}
		sql.append(ids).append(");")
		var stmt: SQLiteStatement? = null
		try {
			stmt = db.compileStatement(sql.toString())
			stmt?.execute()
		} finally {
			stmt?.close()
		}
	}

	fun deleteOlderThan(time: String) {
		val sql = StringBuilder("DELETE FROM ").append(tableName)
		// time goes in as a quoted literal, so it must use the same format as the stored created
		// values for < to order them correctly.
		sql.append(" WHERE created < ").append(DatabaseUtils.sqlEscapeString(time)).append(";")
		var stmt: SQLiteStatement? = null
		try {
			stmt = db.compileStatement(sql.toString())
			stmt?.execute()
		} finally {
			stmt?.close()
		}
	}
}
