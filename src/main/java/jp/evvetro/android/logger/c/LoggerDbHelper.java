/*
 * Opens the logger's SQLite database at a fixed path under the app's files directory and creates
 * its two tables on the first open. cfg_data holds configuration rows keyed by (cfg_type,
 * cfg_key), and log_data holds one row per collected log.
 */
package jp.evvetro.android.logger.c;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The logger's database, files/db/profilepassportlogger/pplogger.ppdb: its configuration tables
 * (one row per table, key and value) and the logs its task collects.
 */
public final class LoggerDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_CFG = "cfg_data";
    public static final String TABLE_LOG = "log_data";
    private static final int VERSION = 1;

    public LoggerDbHelper(Context context) {
        super(context, path(context), null, VERSION);
    }

    private static String path(Context context) {
        File dir = new File(context.getFilesDir(), "db/profilepassportlogger");
        // The directory must exist before SQLite can create the file in it; mkdirs does nothing
        // when the directory is already there.
        dir.mkdirs();
        return new File(dir, "pplogger.ppdb").getAbsolutePath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CFG + " (cfg_type TEXT NOT NULL, cfg_key TEXT NOT NULL, cfg_value TEXT,"
                + " PRIMARY KEY (cfg_type, cfg_key))");
        // network is stored as 1 or 0 and created as milliseconds, as LoggerTask.run writes them.
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_type TEXT NOT NULL,"
                + " log TEXT NOT NULL, network INTEGER NOT NULL, created INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
