/*
 * Room DAO over the measure table. The two finders return full Measure rows that are open and not
 * yet in history for one navi value. The two id queries return HistoryEntry rows that can be
 * inserted into history directly.
 */
package app.welcome;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * The stored welcome measures. A measure not yet in history whose start..end holds a date is open
 * at that date; open measures come by priority, then the newest start.
 */
@Dao
public interface MeasureDao {

    @Insert
    void insert(MeasureEntry measure);

    @Query("DELETE FROM measure")
    void deleteAll();

    /**
     * start and end are compared as text, so the result is chronological only while every value
     * shares one zero-padded format.
     */
    @Query("SELECT * FROM measure WHERE navi = :navi AND start <= :now AND `end` >= :now"
            + " AND measures_id NOT IN (SELECT measures_id FROM history)"
            + " ORDER BY priority IS NULL, priority, start DESC")
    List<Measure> findLatest(int navi, String now);

    /**
     * Same filter as findLatest, with the parameters in the other order. "priority IS NULL" is 0
     * for rows with a priority, so those lead; ties then go to the lower priority number and then
     * the later start.
     */
    @Query("SELECT * FROM measure WHERE navi = :navi AND start <= :date AND `end` >= :date"
            + " AND measures_id NOT IN (SELECT measures_id FROM history)"
            + " ORDER BY priority IS NULL, priority, start DESC")
    List<Measure> findMeasureToShow(String date, int navi);

    /**
     * Unlike the finders, this ignores history and end, matching every measure of the type that
     * starts at or after firstLogin.
     */
    @Query("SELECT measures_id FROM measure WHERE navi = :navi AND type = :type AND start >= :firstLogin"
            + " ORDER BY priority IS NULL, priority, start DESC")
    List<HistoryEntry> findFirstLogin(String firstLogin, int navi, String type);

    @Query("SELECT measures_id FROM measure WHERE navi = :navi AND type = :type"
            + " ORDER BY priority IS NULL, priority, start DESC")
    List<HistoryEntry> findMeasure(int navi, String type);
}
