/*
 * Writes and reads location_data rows, turning a PP3CLocationDBEntity into a row and back. insert
 * stamps created with the UTC time form the log DB uses; queryAll reads the five entity columns
 * and leaves created out.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity

/**
 * DAO for table location_data.
 */
class LocationDataDao(db: SQLiteDatabase) : BaseDao(db, "location_data") {

	fun insert(location: PP3CLocationDBEntity): Long {
		val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
		format.timeZone = TimeZone.getTimeZone("UTC")
		val values = ContentValues()
		values.put("latitude", location.latitude)
		values.put("longitude", location.longitude)
		values.put("accuracy", location.accuracy)
		values.put("provider", location.provider)
		values.put("location_time", location.locationTime)
		values.put("created", format.format(Date()))
		// Returns the new _id, or -1 when SQLite rejects the row.
		return db.insert(tableName, null, values)
	}

	fun queryAll(): ArrayList<PP3CLocationDBEntity> {
		val list = ArrayList<PP3CLocationDBEntity>()
		// Rows come back in _id order, which is insertion order; use closes the cursor even if
		// reading a row throws, and a missing column throws from getColumnIndexOrThrow.
		rawQuery(selectQuery() + " ORDER BY _id;").use { cursor ->
			while (cursor.moveToNext()) {
				list.add(PP3CLocationDBEntity(
					cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
					cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")),
					cursor.getString(cursor.getColumnIndexOrThrow("provider")),
					cursor.getLong(cursor.getColumnIndexOrThrow("location_time"))))
			}
		}
		return list
	}
}
