/*
 * Plain holder for one link between a geo area and a tag, which lets a tag's notices be found from
 * the area the user is in.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/**
 * One row of the geo_tag_data_and_geo_data table (geo area to tag link).
 */
public class PP3GGeoTagDataAndGeoDataDBEntity {
    /**
     * A long, because SQLite row ids are 64-bit.
     */
    private long id;
    private String created;
    private int geoTagID;
    private int geoID;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public int getGeoTagID() { return geoTagID; }
    public void setGeoTagID(int geoTagID) { this.geoTagID = geoTagID; }
    public int getGeoID() { return geoID; }
    public void setGeoID(int geoID) { this.geoID = geoID; }
}
