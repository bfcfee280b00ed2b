/*
 * Owns the SQLite file for the whole SDK and creates its seven tables at version 1. Every
 * getWritableDatabase call opens a transaction. Each caller therefore pairs it with
 * commitTransaction on success and endTransaction in a finally; without endTransaction the
 * transaction stays open.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The light-ID SDK's database: licence, activation, settings, device calibration and the link
 * data of the services. A writable database is handed out inside a transaction, which the caller
 * commits ({@link #commitTransaction}) and always ends ({@link #endTransaction}).
 */
public class SdkDatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "lightid_sdk.db";
    private static SdkDatabaseHelper instance;
    private final Context context;

    /** One helper for the application the context belongs to. */
    public static synchronized SdkDatabaseHelper getInstance(Context context) {
        // Keying on the application context keeps no activity alive in the static field. Being
        // given a different application context replaces the instance.
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new SdkDatabaseHelper(application);
        }
        return instance;
    }

    private SdkDatabaseHelper(Context context) {
        // onCreate runs only when the database file is first created.
        super(context, NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE license (coreServiceID TEXT PRIMARY KEY, license TEXT NOT NULL, accessKey TEXT,"
                + " agreement_version TEXT, agreement_random_code INTEGER NOT NULL DEFAULT 0, updated INTEGER)");
        db.execSQL("CREATE TABLE activation (deviceID TEXT PRIMARY KEY, activated INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE device (model TEXT PRIMARY KEY, settings TEXT NOT NULL)");
        db.execSQL("CREATE TABLE target (serviceID TEXT PRIMARY KEY, coreServiceID TEXT, targetType INTEGER,"
                + " decodeTypes TEXT, startDate TEXT, endDate TEXT, updateDate TEXT)");
        db.execSQL("CREATE TABLE link (systemID TEXT NOT NULL, serviceID TEXT NOT NULL, link TEXT NOT NULL,"
                + " currentRequestDate TEXT, createDate TEXT)");
        db.execSQL("CREATE TABLE session (coreServiceID TEXT, serviceID TEXT, appId TEXT, clientId TEXT,"
                + " clientInfo TEXT, decodeType INTEGER, subId TEXT, links TEXT, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        // Nested calls on one thread nest transactions. The outer one commits only if every inner
        // one was marked successful.
        db.beginTransaction();
        return db;
    }

    public void commitTransaction(SQLiteDatabase db) {
        // Only marks success; the commit itself happens in endTransaction.
        db.setTransactionSuccessful();
    }

    public void endTransaction(SQLiteDatabase db) {
        // Accepts null or a database with no open transaction, so a finally block can call it
        // unconditionally.
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }
}
