/*
 * Reads and writes name/value pairs in the config table, one row per name. Every getter goes
 * through get and every save through put, so a missing setting reads as "" rather than null.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The SDK's settings: the app's id and client id, and the link filters the app saved. */
public class ConfigRepository {
    private final SQLiteDatabase db;

    public ConfigRepository(SQLiteDatabase db) {
        this.db = db;
    }

    private String get(String name) {
        try (Cursor c = db.rawQuery("SELECT value FROM config WHERE name = ?", new String[]{name})) {
            // A name with no row and a row holding NULL both read as "", so an unset value cannot
            // be told from an empty one.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        }
    }

    private void put(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // name is the primary key, so CONFLICT_REPLACE makes a save overwrite the previous value.
        // Saving null stores NULL, which reads back as "".
        db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getAppId() {
        return get("appId");
    }

    public void saveAppId(String appId) {
        put("appId", appId);
    }

    public String getClientId() {
        return get("clientId");
    }

    public void saveClientId(String clientId) {
        put("clientId", clientId);
    }

    public String getLanguageAttribute() {
        return get("languageAttribute");
    }

    public void saveLanguageAttribute(String languageAttribute) {
        put("languageAttribute", languageAttribute);
    }

    public String getConvertAttribute() {
        return get("convertAttribute");
    }

    public void saveConvertAttribute(String convertAttribute) {
        put("convertAttribute", convertAttribute);
    }
}
