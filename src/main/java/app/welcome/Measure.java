/*
 * Read-only value object that Room fills from measure rows, mapping columns by their @ColumnInfo
 * names. The message column becomes content, and detail_url1 and detail_url2 become primaryUrl and
 * secondaryUrl. navi, start, end, priority and design_url are not read into it. Serializable lets
 * whole instances be written out.
 */
package app.welcome;

import androidx.room.ColumnInfo;

import java.io.Serializable;

/**
 * A stored welcome measure as the message sheet shows it: title, content and its two links.
 */
public class Measure implements Serializable {

    @ColumnInfo(name = "measures_id")
    private final String id;
    @ColumnInfo(name = "type")
    private final String type;
    @ColumnInfo(name = "category")
    private final String category;
    @ColumnInfo(name = "title")
    private final String title;
    @ColumnInfo(name = "message")
    private final String content;
    @ColumnInfo(name = "welcome_time")
    private final String welcomeTime;
    @ColumnInfo(name = "detail_url1")
    private final String primaryUrl;
    @ColumnInfo(name = "detail_url2")
    private final String secondaryUrl;

    /**
     * Room matches these parameters to columns through the field names, not by position. Every
     * field is final, so an instance never changes after construction.
     */
    public Measure(String id, String type, String category, String title, String content, String welcomeTime,
            String primaryUrl, String secondaryUrl) {
        this.id = id;
        this.type = type;
        this.category = category;
        this.title = title;
        this.content = content;
        this.welcomeTime = welcomeTime;
        this.primaryUrl = primaryUrl;
        this.secondaryUrl = secondaryUrl;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getWelcomeTime() {
        return welcomeTime;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }
}
