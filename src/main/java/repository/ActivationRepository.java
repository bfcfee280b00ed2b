/*
 * Stores one activation time per device id in the "activation" table as epoch milliseconds and
 * reads it back as a Date.
 */
package repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import util.CryptoUtil;

/** When this device was last activated. */
public class ActivationRepository {
    private final SQLiteDatabase db;

    public ActivationRepository(SQLiteDatabase db, CryptoUtil.CryptoKey key) {
        this.db = db;
    }

    public void saveActivationDate(String deviceId, Date date) {
        ContentValues values = new ContentValues();
        values.put("deviceID", deviceId);
        // date must not be null; getTime() gives the milliseconds since the epoch that are stored.
        values.put("activated", date.getTime());
        // CONFLICT_REPLACE replaces an existing row that clashes on a unique or primary key
        // instead of failing, so a second save overwrites the date when deviceID is such a key.
        db.insertWithOnConflict("activation", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Date getActivationDate(String deviceId) {
        try (Cursor c = db.rawQuery("SELECT activated FROM activation WHERE deviceID = ?", new String[]{deviceId})) {
            // Returns null when the device has no row; otherwise the stored milliseconds are
            // turned back into a Date.
            return c.moveToFirst() ? new Date(c.getLong(0)) : null;
        }
    }
}
