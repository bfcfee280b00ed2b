/*
 * Plain holder for one tag row, a tag id with its name and created time.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/**
 * One row of the geo_tag_data table.
 */
public class PP3GGeoTagDataDBEntity {
    private String created;
    private int geoTagID;
    private String geoTagName;

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public int getGeoTagID() { return geoTagID; }
    public void setGeoTagID(int geoTagID) { this.geoTagID = geoTagID; }
    public String getGeoTagName() { return geoTagName; }
    public void setGeoTagName(String geoTagName) { this.geoTagName = geoTagName; }
}
