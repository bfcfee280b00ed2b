/*
 * Adds nothing to repository.DeviceRepository; it only passes the open database through to it.
 */
package database;

import android.database.sqlite.SQLiteDatabase;

/** The device's camera calibration under its other package name (repository.DeviceRepository). */
public class DeviceRepository extends repository.DeviceRepository {
    public DeviceRepository(SQLiteDatabase db) {
        super(db);
    }
}
