/*
 * Room entity for the measure table, filled from the update info. measureId is the non-null
 * primary key, so MeasureDao's plain insert fails if the same id arrives twice without a deleteAll
 * first.
 */
package app.welcome;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One welcome measure as the update info hands it out (WelcomeRepository.syncMeasures): a row of
 * the table measure. Dates are "yyyy-MM-dd HH:mm".
 */
@Entity(tableName = "measure")
public class MeasureEntry {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "measures_id")
    public String measureId;
    @ColumnInfo(name = "type")
    public String type;
    @ColumnInfo(name = "category")
    public String category;
    @ColumnInfo(name = "title")
    public String title;
    @ColumnInfo(name = "message")
    public String message;
    /**
     * A primitive int, so Room makes the column NOT NULL; MeasureDao filters on it by exact match.
     */
    @ColumnInfo(name = "navi")
    public int navi;
    @ColumnInfo(name = "welcome_time")
    public String welcomeTime;
    /**
     * start and end are the text bounds MeasureDao compares against a date string of the same
     * form.
     */
    @ColumnInfo(name = "start")
    public String start;
    @ColumnInfo(name = "end")
    public String end;
    /**
     * Integer rather than int, so a measure may have no priority; such rows sort after all
     * prioritized ones in MeasureDao.
     */
    @ColumnInfo(name = "priority")
    public Integer priority;
    @ColumnInfo(name = "design_url")
    public String designUrl;
    @ColumnInfo(name = "detail_url1")
    public String detailUrl1;
    @ColumnInfo(name = "detail_url2")
    public String detailUrl2;

    public MeasureEntry(@NonNull String measureId, String type, String category, String title, String message,
            int navi, String welcomeTime, String start, String end, Integer priority, String designUrl,
            String detailUrl1, String detailUrl2) {
        this.measureId = measureId;
        this.type = type;
        this.category = category;
        this.title = title;
        this.message = message;
        this.navi = navi;
        this.welcomeTime = welcomeTime;
        this.start = start;
        this.end = end;
        this.priority = priority;
        this.designUrl = designUrl;
        this.detailUrl1 = detailUrl1;
        this.detailUrl2 = detailUrl2;
    }
}
