/*
 * Plain holder for one geo_state row, which records the user's current state in one geo area and
 * when each kind of event last happened there; PP3GGeoController loads it by area id, changes it
 * on each geo event and writes it back.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/**
 * One row of the geo_state table: the user's state (in, inside, out) for one geo area.
 */
public class PP3GGeoStateDBEntity {
    private String created;
    private int geoID;
    /**
     * PP3GGeoController sets "in" on enter, "inside" on stay and "out" on exit.
     */
    private String geoState;
    /**
     * Each time field holds TimestampProvider text; this one is stamped on enter, geoInsideTime on
     * stay and geoLeftTime on exit.
     */
    private String geoAtTime;
    private String geoLeftTime;
    private String geoInsideTime;
    /**
     * Stamped once, when the first event for the area creates the row.
     */
    private String geoRegistTime;
    private String geoRemoveTime;

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public int getGeoID() { return geoID; }
    public void setGeoID(int geoID) { this.geoID = geoID; }
    public String getGeoState() { return geoState; }
    public void setGeoState(String geoState) { this.geoState = geoState; }
    public String getGeoAtTime() { return geoAtTime; }
    public void setGeoAtTime(String geoAtTime) { this.geoAtTime = geoAtTime; }
    public String getGeoLeftTime() { return geoLeftTime; }
    public void setGeoLeftTime(String geoLeftTime) { this.geoLeftTime = geoLeftTime; }
    public String getGeoInsideTime() { return geoInsideTime; }
    public void setGeoInsideTime(String geoInsideTime) { this.geoInsideTime = geoInsideTime; }
    public String getGeoRegistTime() { return geoRegistTime; }
    public void setGeoRegistTime(String geoRegistTime) { this.geoRegistTime = geoRegistTime; }
    public String getGeoRemoveTime() { return geoRemoveTime; }
    public void setGeoRemoveTime(String geoRemoveTime) { this.geoRemoveTime = geoRemoveTime; }
}
