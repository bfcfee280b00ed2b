/*
 * Maps rows of the target table, one per serviceID, to and from the server's service objects. save
 * keeps decodeTypes as JSON text and the dates as the server's strings. find parses them back into
 * a DecodeTarget.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import model.DecodeTarget;
import util.CryptoUtil;
import util.DateUtils;

/**
 * The services IDs convert for, as the server describes them: {"serviceID", "targetType",
 * "decodeTypes": [..], "startDate", "endDate", "updateDate"}.
 */
public class DecodeTargetQuery {
    private final SQLiteDatabase db;

    public DecodeTargetQuery(SQLiteDatabase db, CryptoUtil.CryptoKey key) {
        this.db = db;
    }

    public DecodeTarget find(String serviceID) {
        try (Cursor c = db.rawQuery("SELECT serviceID, targetType, decodeTypes, startDate, endDate, updateDate"
                + " FROM target WHERE serviceID = ?", new String[]{serviceID})) {
            // null here means no row matched. Below, null also means the stored decodeTypes text
            // was not valid JSON.
            if (!c.moveToFirst()) {
                return null;
            }
            DecodeTarget target = new DecodeTarget();
            target.setId(c.getString(0));
            target.setSessionId(c.getString(0));
            target.setTargetType(c.getInt(1));
            // With NULL decodeTypes, the supported types are not set at all. An entry that is not
            // a number reads as 0.
            if (!c.isNull(2)) {
                JSONArray types = new JSONArray(c.getString(2));
                Set<Integer> supported = new HashSet<>();
                for (int i = 0; i < types.length(); i++) {
                    supported.add(types.optInt(i));
                }
                target.setSupportedDecodeTypes(supported);
            }
            target.setValidity(c.isNull(3) ? null : DateUtils.parse(c.getString(3)),
                    c.isNull(4) ? null : DateUtils.parse(c.getString(4)));
            // A missing updateDate becomes Date(0), so it compares as older than any real update
            // date.
            target.setUpdateDate(c.isNull(5) ? new java.util.Date(0L) : DateUtils.parse(c.getString(5)));
            return target;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public void save(JSONObject service) {
        // serviceID is the primary key, so a null service or one without a serviceID is skipped
        // silently.
        if (service == null || service.optString("serviceID").isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("serviceID", service.optString("serviceID"));
        values.put("targetType", service.optInt("targetType", 1));
        JSONArray types = service.optJSONArray("decodeTypes");
        if (types != null) {
            values.put("decodeTypes", types.toString());
        } else {
            values.putNull("decodeTypes");
        }
        putDate(values, service, "startDate");
        putDate(values, service, "endDate");
        putDate(values, service, "updateDate");
        // CONFLICT_REPLACE deletes any row with this serviceID and inserts a new one, so
        // coreServiceID, which is not set here, is NULL after a re-save.
        db.insertWithOnConflict("target", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void putDate(ContentValues values, JSONObject service, String key) {
        String value = service.optString(key);
        // optString gives "" for an absent key, so absent and empty dates are both stored as NULL,
        // which find reads as no date.
        if (value.isEmpty()) {
            values.putNull(key);
        } else {
            values.put(key, value);
        }
    }
}
