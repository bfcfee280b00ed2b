/*
 * Declares the Room database of welcome measures and of the history of those shown. Room generates
 * the implementation, and measureDao and historyDao give access to the two tables. The schema is
 * version 1, with no schema export.
 */
package jp.co.welsalor.tapps.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import app.welcome.HistoryDao;
import app.welcome.HistoryEntry;
import app.welcome.MeasureDao;
import app.welcome.MeasureEntry;

/**
 * The app's database (Room): the welcome measures and the history of those shown.
 */
@Database(entities = {MeasureEntry.class, HistoryEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract MeasureDao measureDao();

    public abstract HistoryDao historyDao();
}
