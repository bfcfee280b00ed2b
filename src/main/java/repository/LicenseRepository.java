/*
 * Keeps activated licences in the "license" table. saveLicense writes a whole row; updateLicense,
 * saveRandomCode and saveAgreementVersion change columns of the row with a given coreServiceID;
 * getLicense merges the newest row back into one JSON object.
 */
package repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import util.CryptoUtil;

/**
 * The activated licence of this device: the activation server's answer with the service id, the
 * access key and the terms-of-use agreement state.
 */
public class LicenseRepository {
    private final SQLiteDatabase db;
    private final CryptoUtil.CryptoKey key;

    public LicenseRepository(SQLiteDatabase db, CryptoUtil.CryptoKey key) {
        this.db = db;
        this.key = key;
    }

    /** The stored licence, with coreServiceID, accessKey, agreement_version and agreement_random_code; null if none. */
    public JSONObject getLicense() {
        // Only the row with the greatest updated value is read, so when there are several service
        // ids the most recently saved or updated licence wins.
        try (Cursor c = db.rawQuery("SELECT coreServiceID, license, accessKey, agreement_version, agreement_random_code"
                + " FROM license ORDER BY updated DESC LIMIT 1", null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Column values are put on top of the stored license JSON and override any keys of the
            // same name in it; a null accessKey or agreement_version comes back as "".
            JSONObject license = new JSONObject(c.getString(1));
            license.put("coreServiceID", c.getString(0));
            license.put("accessKey", c.isNull(2) ? "" : c.getString(2));
            license.put("agreement_version", c.isNull(3) ? "" : c.getString(3));
            license.put("agreement_random_code", c.getInt(4));
            return license;
        } catch (JSONException e) {
            // Unparsable stored JSON is treated like no licence.
            return null;
        }
    }

    public String getStoredAccessKey() {
        JSONObject license = getLicense();
        // Returns null when no licence is stored, and "" when the licence has no access key.
        return license != null ? license.optString("accessKey") : null;
    }

    public void saveLicense(String coreServiceID, JSONObject activation, String agreementVersion, int randomCode) {
        ContentValues values = new ContentValues();
        values.put("coreServiceID", coreServiceID);
        values.put("license", activation.toString());
        // The access key is copied out of the activation JSON, or "" when it has none.
        values.put("accessKey", activation.optString("accessKey"));
        values.put("agreement_version", agreementVersion);
        values.put("agreement_random_code", randomCode);
        // updated, in epoch milliseconds, decides the row order in getLicense.
        values.put("updated", System.currentTimeMillis());
        db.insertWithOnConflict("license", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateLicense(JSONObject activation, String coreServiceID) {
        ContentValues values = new ContentValues();
        values.put("license", activation.toString());
        String accessKey = activation.optString("accessKey");
        // An answer without an access key keeps the stored one instead of blanking it.
        if (!accessKey.isEmpty()) {
            values.put("accessKey", accessKey);
        }
        values.put("updated", System.currentTimeMillis());
        // Matches on coreServiceID; when no row matches, nothing is written, and the agreement
        // columns are never changed here.
        db.update("license", values, "coreServiceID = ?", new String[]{coreServiceID});
    }

    /**
     * Neither this method nor saveAgreementVersion touches updated, so neither changes which row
     * getLicense picks.
     */
    public void saveRandomCode(int randomCode, String coreServiceID) {
        ContentValues values = new ContentValues();
        values.put("agreement_random_code", randomCode);
        db.update("license", values, "coreServiceID = ?", new String[]{coreServiceID});
    }

    public void saveAgreementVersion(String version, String coreServiceID) {
        ContentValues values = new ContentValues();
        values.put("agreement_version", version);
        db.update("license", values, "coreServiceID = ?", new String[]{coreServiceID});
    }
}
