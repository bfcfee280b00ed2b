/*
 * Room DAO over the history table: a plain insert with the default abort-on-conflict behavior, and
 * a delete that empties the table.
 */
package app.welcome;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

/**
 * The shown welcome measures. Inserting one twice fails (SQLiteConstraintException).
 */
@Dao
public interface HistoryDao {

    @Insert
    void insert(HistoryEntry history);

    @Query("DELETE FROM history")
    void deleteAll();
}
