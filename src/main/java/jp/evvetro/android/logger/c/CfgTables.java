/*
 * Reads and writes the logger's configuration as key/value rows of one SQLite table, cfg_data,
 * whose cfg_type column names the table ("sys", "cfg", "userdata"). Each call opens its own
 * LoggerDbHelper and closes it in finally, so no connection is kept between calls.
 */
package jp.evvetro.android.logger.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * The logger's configuration tables ("sys", "cfg", "userdata"), kept in its database.
 */
public final class CfgTables {
    private static final String TYPE_SYS = "sys";

    private CfgTables() {
    }

    /**
     * Every key and value of the table.
     */
    public static HashMap<String, String> load(Context context, String table) {
        // The map is empty when the table has no rows.
        HashMap<String, String> hash = new HashMap<>();
        LoggerDbHelper helper = new LoggerDbHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Column 0 is cfg_key and column 1 is cfg_value, matching the indexes read below.
            Cursor cursor = db.query(LoggerDbHelper.TABLE_CFG, new String[]{"cfg_key", "cfg_value"}, "cfg_type = ?",
                    new String[]{table}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    hash.put(cursor.getString(0), cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
        return hash;
    }

    /**
     * Stores the value under the key in the table.
     */
    public static void save(Context context, String table, String key, String value) {
        LoggerDbHelper helper = new LoggerDbHelper(context);
        try {
            ContentValues values = new ContentValues();
            values.put("cfg_type", table);
            values.put("cfg_key", key);
            values.put("cfg_value", value);
            // The primary key (cfg_type, cfg_key) makes a second save of the same key replace the
            // row instead of failing.
            helper.getWritableDatabase().insertWithOnConflict(LoggerDbHelper.TABLE_CFG, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
    }

    /**
     * Drops the key from the "sys" table, so it reads its default again. True once it is gone.
     */
    public static boolean removeSysKey(Context context, String key) {
        LoggerDbHelper helper = new LoggerDbHelper(context);
        try {
            // Deleting a key that is not there removes no rows and still reports true.
            helper.getWritableDatabase().delete(LoggerDbHelper.TABLE_CFG, "cfg_type = ? AND cfg_key = ?",
                    new String[]{TYPE_SYS, key});
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            helper.close();
        }
    }
}
