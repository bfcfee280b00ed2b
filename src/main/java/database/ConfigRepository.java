/*
 * Adds nothing to db.ConfigRepository; it only passes the open database through to it.
 */
package database;

import android.database.sqlite.SQLiteDatabase;

/** The SDK's settings under their other package name (db.ConfigRepository). */
public class ConfigRepository extends db.ConfigRepository {
    public ConfigRepository(SQLiteDatabase db) {
        super(db);
    }
}
