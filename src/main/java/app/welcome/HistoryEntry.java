/*
 * Room entity whose only column, the measure id, is its primary key. MeasureDao's finders skip any
 * measure whose id is stored here.
 */
package app.welcome;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A welcome measure that has been shown: a row of the table history, one per measure.
 */
@Entity(tableName = "history")
public class HistoryEntry {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "measures_id")
    public String measureId;

    public HistoryEntry(@NonNull String measureId) {
        this.measureId = measureId;
    }
}
