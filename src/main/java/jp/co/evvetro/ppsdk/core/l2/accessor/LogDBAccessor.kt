/*
 * Writes, reads and deletes rows of the log_data table for PP3CLogDBAccessorIF. The database is
 * opened once per accessor and every method is synchronized on the accessor, so calls through one
 * accessor never overlap. When opening failed, the database is null: registration returns -1,
 * reading returns null and deletes do nothing.
 */
package jp.co.evvetro.ppsdk.core.l2.accessor

import android.content.ContentValues
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.storage.logdb.dao.LogDataDao
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDatabase
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDatabaseProvider

/**
 * The log DB through LogDataDao. Rows are stamped with a UTC "yyyy/MM/dd HH:mm:ss.SSS" time, the form
 * DeleteLogTask compares them with.
 */
class LogDBAccessor(context: Context) : PP3CLogDBAccessorIF {
    private val database: LogDatabase? = LogDatabaseProvider().openLogDatabase(context)

    @Synchronized
    override fun registerLog(type: String, json: String, immediate: Boolean): Long {
        return try {
            // A fresh formatter per call; its fixed-width, zero-padded UTC fields mean that
            // comparing two created strings as text orders them in time.
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            val values = ContentValues()
            values.put("log_type", type)
            values.put("log", json)
            // immediate is kept as 1 or 0; UserLogger stores 1, WifiLogger 0.
            values.put("immediate", if (immediate) 1 else 0)
            values.put("created", format.format(Date()))
            // insert gives the new _id, or -1 when SQLite rejects the row; a thrown exception also
            // maps to -1.
            database?.writableDatabase?.insert("log_data", null, values) ?: -1L
        } catch (e: Exception) {
            -1L
        }
    }

    @Synchronized
    override fun getLogList(immediate: Boolean?, beforeId: Long?, limit: Int): ArrayList<PP3CLogDBEntity>? {
        return try {
            // Any exception while querying gives null, the same as an unopened database.
            database?.let { LogDataDao(it.writableDatabase).queryLogs(null, immediate, beforeId, limit) }
        } catch (e: Exception) {
            null
        }
    }

    @Synchronized
    override fun deleteLogListByIDList(idList: ArrayList<Long>) {
        // An empty id list returns before touching the database.
        if (idList.isEmpty()) return
        database?.let { LogDataDao(it.writableDatabase).deleteByIds(idList) }
    }

    @Synchronized
    override fun deleteLogListBeforeTime(time: String) {
        database?.let { LogDataDao(it.writableDatabase).deleteOlderThan(time) }
    }
}
