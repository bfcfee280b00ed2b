/*
 * Appends one row to the session table per call, never updating or de-duplicating. A null
 * decodeType is stored as 0 and null links as "[]". created takes the current time in
 * milliseconds. The other strings are stored as given, null included.
 */
package database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.constant.DecodeType;

import org.json.JSONArray;

import util.CryptoUtil;

/** Records each link the user chose for a decoded ID: which service, ID and decode type, and the link. */
public class ServiceWriter {
    private final SQLiteDatabase db;

    public ServiceWriter(SQLiteDatabase db, CryptoUtil.CryptoKey key) {
        this.db = db;
    }

    public void insert(String coreServiceID, String serviceID, String appId, String clientId, String clientInfo,
                       DecodeType decodeType, String subId, JSONArray links) {
        ContentValues values = new ContentValues();
        values.put("coreServiceID", coreServiceID);
        values.put("serviceID", serviceID);
        values.put("appId", appId);
        values.put("clientId", clientId);
        values.put("clientInfo", clientInfo);
        values.put("decodeType", decodeType != null ? decodeType.getValue() : 0);
        values.put("subId", subId);
        values.put("links", links != null ? links.toString() : "[]");
        values.put("created", System.currentTimeMillis());
        db.insert("session", null, values);
    }
}
