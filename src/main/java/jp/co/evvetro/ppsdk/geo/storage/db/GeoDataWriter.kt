/*
 * Parses a geo JSON document and writes its areas, tags, notice links and an S3 file path record
 * into SQLite inside one transaction. saveGeoData opens the helper's writable database, begins the
 * transaction and hands it to writeAll. writeAll first gathers ids, tag names and notice arrays
 * from the "geoareas" and "geoarea_tags" arrays into local collections. It then writes geo_data,
 * geo_s3file_path, geo_data_and_s3file, geo_tag_data and the two link tables in that order,
 * because the S3 link rows need the new geo_s3file_path row id. Any false return or JSONException
 * leaves the transaction unmarked, so endTransaction rolls every table back together.
 */
package jp.co.evvetro.ppsdk.geo.storage.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.storage.db.dao.GeoDataDao
import jp.co.evvetro.ppsdk.geo.storage.db.dao.GeoTagDataAndGeoDataDao
import jp.co.evvetro.ppsdk.geo.storage.db.dao.GeoTagDataAndNoticeDataDao
import jp.co.evvetro.ppsdk.geo.storage.db.dao.GeoTagDataDao
import jp.co.evvetro.ppsdk.geo.storage.db.dao.TimestampProvider
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDbHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds one write job: the repository supplies the context, the path check and the mesh, and the
 * three strings are the S3 path, the raw JSON text and its last update time.
 */
class GeoDataWriter constructor(
    private val repository: GeoRepository,
    s3FilePath: String,
    geoJson: String,
    lastUpdateTime: String
) : GeoTask() {

    private val s3FilePath = s3FilePath
    private val geoJson = geoJson
    private val lastUpdateTime = lastUpdateTime

    /**
     * Returns false when no helper is available, otherwise writeAll's Boolean; exceptions other
     * than JSONException pass through after both finally blocks have run.
     */
    override fun saveGeoData(): Any {
        val dbHelper = GeoDbHelper.getInstance(repository.context)
        if (dbHelper == null) {
            return false
        }
        try {
            // If opening the database throws, the outer finally still closes the helper.
            val db: SQLiteDatabase = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // writeAll marks the transaction successful itself
                return writeAll(db)
            } finally {
                // Commits only if writeAll called setTransactionSuccessful; otherwise the changes
                // are rolled back here, before the helper is closed.
                db.endTransaction()
            }
        } finally {
            dbHelper.close()
        }
    }

    /**
     * get date format for the operation
     */
    private fun newFormat(): DateFormat {
        // Builds a new formatter on every call, giving millisecond UTC text such as 2020/01/02
        // 03:04:05.678, with Locale.US keeping the digits ASCII.
        val fc = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        fc.timeZone = TimeZone.getTimeZone("UTC")
        return fc
    }

    /**
     * do all writing jobs (GeoData and GeoS3FilePath and so on)
     */
    private fun writeAll(db: SQLiteDatabase): Boolean {
        // Keeps areas in JSON order, duplicates included, while geoJsonMap holds one JSON text per
        // id, so a later area with the same id replaces an earlier one.
        val geoIdList = mutableListOf<Int>()
        val geoJsonMap = hashMapOf<Int, String>()
        val geoTagIdMap = hashMapOf<Int, MutableList<Int>>()  // geo_id:geo_tag_ids map
        // May contain tag ids that have no name; the write loops below skip those.
        val geoTagIdList = mutableListOf<Int>()
        val geoTagNameMap = hashMapOf<Int, String>()  // geo_tag_id:geo_tag_name map
        val insidePushMap = hashMapOf<Int, JSONArray>()  // geo_tag_id:notices map
        // Receives the row id of the inserted geo_s3file_path row, which becomes the foreign key
        // of every geo_data_and_s3file row.
        var s3id = 0L
        try {
            // return false if the check on the S3 file path fails
            if (!repository.isExists(db, s3FilePath)) { return false }

            // Malformed JSON throws JSONException here, which the catch below turns into false
            // with nothing committed.
            val jsonObject = JSONObject(geoJson)
            // write geo_data table and geo_tag_data table
            val jsonArray = jsonObject.optJSONArray("geoareas")
            // Without a "geoareas" array nothing is written and the else branch returns false.
            if (jsonArray != null) {
                // collect geo_data entries
                for (i in 0 until jsonArray.length()) {
                    val jgeo = jsonArray.optJSONObject(i)
                    // Only ids the parser holds as Int pass; a quoted id or a value such as 1.5
                    // gives null and the whole area is skipped.
                    val geoId = jgeo.opt("id") as? Int
                    if (geoId == null) {
                        continue
                    }
                    geoIdList.add(geoId)
                    geoJsonMap[geoId] = jgeo.toString()
                    // An area without "geoarea_tags" gets no map entry, while an empty array maps
                    // to an empty list; in both cases the area gets no tag link rows.
                    val jtags = jgeo.optJSONArray("geoarea_tags")
                    val geoTagIds = mutableListOf<Int>()
                    if (jtags != null) {
                        for (j in 0 until jtags.length()) {
                            val geoTagId = jtags.opt(j) as? Int
                            if (geoTagId == null) {
                                continue
                            }
                            geoTagIds.add(geoTagId)
                        }
                        geoTagIdMap[geoId] = geoTagIds
                    }
                }

                // collect geo_tag_data entries
                val jarray = jsonObject.optJSONArray("geoarea_tags") ?: JSONArray()
                for (i in 0 until jarray.length()) {
                    val jtag = jarray.optJSONObject(i)
                    val geoTagId = jtag.opt("id") as? Int
                    if (geoTagId == null) {
                        continue
                    }

                    // The id is recorded before the name check, so a nameless tag stays in
                    // geoTagIdList but receives neither a name nor a notices entry.
                    geoTagIdList.add(geoTagId)

                    val geoTagName = jtag.opt("name") as? String
                    if (geoTagName == null) {
                        continue
                    }

                    geoTagNameMap[geoTagId] = geoTagName

                    val jnotices = jtag.optJSONArray("notices")
                    if (jnotices != null) {
                        insidePushMap[geoTagId] = jnotices
                    }
                }

                // Writes one geo_data row per distinct id; existing rows are updated in place by
                // geo_id rather than inserted again.
                for ((key, value) in geoJsonMap) {

                    val dao = GeoDataDao(db)
                    val ret = dao.findByIds(arrayListOf(key))

                    val contentValues = ContentValues()
                    contentValues.put("created", newFormat().format(Date()))
                    contentValues.put("geo_id", key)
                    contentValues.put("geo_data", value)

                    if (ret != null && ret.isNotEmpty()) {
                        contentValues.put("created", TimestampProvider.getTimestamp())
                        val num = db.update("geo_data", contentValues,
                            "geo_id = ?", arrayOf("$key"))
                        // Any failure result from update ends the job with false, leaving the
                        // transaction unmarked.
                        if (num <= -1) {
                            return false
                        }
                    } else {
                        contentValues.put("created", TimestampProvider.getTimestamp())
                        val id = db.insert("geo_data", null, contentValues)
                        if (id <= -1) { return false }
                    }
                }

                // geo_s3file_path table writing
                val dbEntity = PP3GGeoS3FilePathDBEntity()
                dbEntity.setGeoS3FilePath(s3FilePath)
                dbEntity.setLastUpdateTime(lastUpdateTime)
                dbEntity.setGeoMesh(repository.getGeoMesh(s3FilePath))
                dbEntity.setUpdateFlag(false)
                val cv = ContentValues()
                cv.put("geo_s3_file_path", dbEntity.getGeoS3FilePath())
                cv.put("last_update_time", dbEntity.getLastUpdateTime())
                cv.put("geo_mesh", dbEntity.getGeoMesh())
                cv.put("update_flag", if (dbEntity.getUpdateFlag()) 1 else 0)
                cv.put("created", TimestampProvider.getTimestamp())
                // A new geo_s3file_path row is inserted on every call, without a lookup; a
                // negative row id means the insert failed.
                s3id = db.insert("geo_s3file_path", null, cv)
                if (s3id < 0L) {
                    return false
                }

                // geo_data_and_s3file table writing
                for (geoId in geoIdList) {
                    val values = ContentValues()
                    values.put("created", newFormat().format(Date()))
                    values.put("geo_s3_file_path_id",
                        s3id)
                    values.put("geo_id", geoId)
                    values.put("created", TimestampProvider.getTimestamp())
                    val rowId = db.insert("geo_data_and_s3file", null,
                        values)
                    if (rowId < 0L) {
                        return false
                    }
                }

                // geo_tag_data table writing
                for (geoTagId in geoTagIdList) {
                    val name = geoTagNameMap[geoTagId]
                    if (name == null) {
                        continue
                    }

                    val dao = GeoTagDataDao(db)
                    val res = dao.findById(geoTagId)
                    val values = ContentValues()
                    values.put("created", newFormat().format(Date()))
                    values.put("geo_tag_id", geoTagId)
                    values.put("geo_tag_name", name)

                    if (res != null && res.getCreated() != null) {
                        values.put("created", TimestampProvider.getTimestamp())
                        val num = db.update("geo_tag_data", values,
                            "geo_tag_id = ?", arrayOf("$geoTagId"))
                        if (num <= -1) {
                            return false
                        }
                    } else {
                        values.put("created", TimestampProvider.getTimestamp())
                        val rowId = db.insert("geo_tag_data", null,
                            values)
                        if (rowId <= -1L) {
                            return false
                        }
                    }
                }

                // geo_tag_data_and_geo_data table writing & update
                for (geoId in geoIdList) {
                    val list = geoTagIdMap[geoId]
                    if (list == null) {
                        continue
                    }

                    for (geoTagId in list) {
                        val dao = GeoTagDataAndGeoDataDao(db)
                        val ret = dao.loadByGeoId(geoId, geoTagId)
                        if (ret != null && ret.isNotEmpty()) {
                            dao.updateCreated(geoId, geoTagId)
                            continue
                        } else {
                            val values = ContentValues()
                            values.put("created", newFormat().format(Date()))
                            values.put("geo_tag_id", geoTagId)
                            values.put("geo_id", geoId)
                            values.put("created", TimestampProvider.getTimestamp())
                            val id = db.insert("geo_tag_data_and_geo_data",
                                null, values)
                            if (id < 0L) {
                                return false
                            }
                        }
                    }
                }

                // geo_tag_data_and_notice_data table writing & update
                for (geoTagId in geoTagIdList) {

                    val notices = insidePushMap[geoTagId]
                    if (notices == null) {
                        continue
                    }

                    for (i in 0 until notices.length()) {
                        val jnotice = notices.optJSONObject(i)

                        val noticeId = jnotice.opt("id") as? Int
                        if (noticeId == null) {
                            continue
                        }

                        val event = jnotice.opt("event") as? String
                        if (event == null) {
                            continue
                        }

                        // An "inside" notice yields one row per inside push id: notice 7 with ids
                        // [1, 2] under tag 3 gives rows (3, 7, 1) and (3, 7, 2), while any other
                        // event gives a single row (3, id, null).
                        if (event == "inside") {

                            // A missing "inside_push_ids" array yields no rows for that notice.
                            val insidePushIdArray = jnotice.optJSONArray("inside_push_ids") ?: JSONArray()
                            for (m in 0 until insidePushIdArray.length()) {
                                val insidePushId = insidePushIdArray.opt(m) as? Int
                                if (insidePushId == null) {
                                    continue
                                }

                                val dao = GeoTagDataAndNoticeDataDao(db)
                                val ret = dao.loadByIds(geoTagId, noticeId, insidePushId)
                                if (ret != null && ret.isNotEmpty()) {
                                    dao.updateCreated(geoTagId, noticeId, insidePushId)
                                } else {
                                    val values = ContentValues()
                                    values.put("created", newFormat().format(Date()))
                                    values.put("geo_tag_id", geoTagId)
                                    values.put("notice_id", noticeId)
                                    values.put("event", event)
                                    values.put("inside_push_id", insidePushId)
                                    values.put("created", TimestampProvider.getTimestamp())
                                    val id = db.insert("geo_tag_data_and_notice_data", null, values)
                                    if (id < 0L) {
                                        return false
                                    }
                                }
                            }
                        } else {

                            val dao = GeoTagDataAndNoticeDataDao(db)
                            // Passing null looks up the row for this tag and notice that has no
                            // inside push id.
                            val ret = dao.loadByIds(geoTagId, noticeId, null)
                            if (ret == null || ret.isEmpty()) {
                                val values = ContentValues()
                                values.put("created", newFormat().format(Date()))
                                values.put("geo_tag_id", geoTagId)
                                values.put("notice_id", noticeId)
                                values.put("event", event)
                                // The cast selects the Integer overload of put, so the column is
                                // stored as SQL NULL.
                                values.put("inside_push_id", null as Int?)
                                values.put("created", TimestampProvider.getTimestamp())
                                val id = db.insert("geo_tag_data_and_notice_data", null, values)
                                if (id < 0L) {
                                    return false
                                }

                            } else {
                                dao.updateCreated(geoTagId, noticeId, null)
                            }
                        }
                    }
                }

                // commit only when every table was written
                db.setTransactionSuccessful()
            } else {
                // Reached when "geoareas" is absent; the transaction stays unmarked and nothing is
                // written.
                return false
            }
        } catch (e: JSONException) {
            // a parse error leaves the transaction uncommitted and reports false
            return false
        }
        // Reached only after setTransactionSuccessful has run, so a true result means
        // saveGeoData's endTransaction commits the writes.
        return true
    }
}
