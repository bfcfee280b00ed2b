/*
 * Plain holder for one geo_data row's creation time, geo id and data; unset fields stay null or 0.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/**
 * One row of the geo_data table.
 */
public class PP3GGeoDataDBEntity {
    private String created;
    private int geoID;
    private String geoData;

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public int getGeoID() { return geoID; }
    public void setGeoID(int geoID) { this.geoID = geoID; }
    public String getGeoData() { return geoData; }
    public void setGeoData(String geoData) { this.geoData = geoData; }
}
