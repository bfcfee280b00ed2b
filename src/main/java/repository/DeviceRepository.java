/*
 * Persists camera calibration as one JSON text per OS version in the settings column of the
 * "device" table, keyed by the model column. saveCalibration writes the settings,
 * getDeviceSettings reads them back raw, and getCalibration unpacks the nested camera parameters.
 */
package repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;

/**
 * The camera calibration of this device per Android version: the camera parameters, whether the
 * camera captures in a repeating burst, the rolling-shutter skew measured, and when.
 */
public class DeviceRepository {
    private final SQLiteDatabase db;

    public DeviceRepository(SQLiteDatabase db) {
        this.db = db;
    }

    /** {"cameraParameter": JSON text, "repeating", "skew", "createDate"}; empty when not calibrated. */
    public JSONObject getDeviceSettings(String osVersion) {
        // The OS version is matched against the model column; no row and unparsable text both give
        // an empty object.
        try (Cursor c = db.rawQuery("SELECT settings FROM device WHERE model = ?", new String[]{osVersion})) {
            return c.moveToFirst() ? new JSONObject(c.getString(0)) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The calibration (camera parameters) with its "createDate"; null when not calibrated. */
    public JSONObject getCalibration(String osVersion) {
        JSONObject settings = getDeviceSettings(osVersion);
        if (!settings.has("cameraParameter")) {
            return null;
        }
        try {
            // cameraParameter is stored as JSON text inside the settings JSON, so it is parsed a
            // second time here; the settings' createDate is added to the parsed object, or "" if
            // the settings have none.
            JSONObject calibration = new JSONObject(settings.getString("cameraParameter"));
            calibration.put("createDate", settings.optString("createDate"));
            return calibration;
        } catch (JSONException e) {
            // Stored text that is not a JSON object makes getCalibration return null, the same as
            // no calibration.
            return null;
        }
    }

    public void saveCalibration(String osVersion, JSONObject calibration, boolean repeating, long skew) {
        try {
            // The calibration is stored in its string form, so {"a":1} becomes the text
            // "{\"a\":1}" under cameraParameter; createDate is the current time in
            // DateUtils.format's pattern.
            JSONObject settings = new JSONObject()
                    .put("cameraParameter", calibration.toString())
                    .put("repeating", repeating)
                    .put("skew", skew)
                    .put("createDate", DateUtils.format(DateUtils.now()));
            ContentValues values = new ContentValues();
            values.put("model", osVersion);
            values.put("settings", settings.toString());
            // CONFLICT_REPLACE swaps in the new row when it clashes with an existing one on a
            // unique key, so a recalibration overwrites the old settings instead of failing.
            db.insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers need no catch.
            throw new IllegalArgumentException(e);
        }
    }
}
