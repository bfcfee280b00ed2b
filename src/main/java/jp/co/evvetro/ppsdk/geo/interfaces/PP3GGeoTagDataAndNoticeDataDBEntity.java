/*
 * Plain holder for one link between a tag and a notice, keyed by the event name that fires the
 * notice and, optionally, by an inside push id.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/**
 * One row of the geo_tag_data_and_notice_data table (tag to notice link, with the event that shows it).
 */
public class PP3GGeoTagDataAndNoticeDataDBEntity {
    private String created;
    private int geoTagID;
    private int noticeID;
    private String event;
    /**
     * Boxed so that it can be null: read maps a NULL column to null, and loadByIds then matches
     * with IS NULL rather than by value.
     */
    private Integer insidePushID;

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public int getGeoTagID() { return geoTagID; }
    public void setGeoTagID(int geoTagID) { this.geoTagID = geoTagID; }
    public int getNoticeID() { return noticeID; }
    public void setNoticeID(int noticeID) { this.noticeID = noticeID; }
    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }
    public Integer getInsidePushID() { return insidePushID; }
    public void setInsidePushID(Integer insidePushID) { this.insidePushID = insidePushID; }
}
