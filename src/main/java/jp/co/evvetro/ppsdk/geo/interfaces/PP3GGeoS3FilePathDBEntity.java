/*
 * Plain holder for one stored geo file row: its path, the last-modified text it was stored with,
 * its mesh code and an update flag, each reached only through its own getter and setter pair.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/**
 * One row of the geo_s3file_path table.
 */
public class PP3GGeoS3FilePathDBEntity {
    private String geoS3FilePath;
    private String lastUpdateTime;
    private String geoMesh;
    private boolean updateFlag;

    public String getGeoS3FilePath() { return geoS3FilePath; }
    public void setGeoS3FilePath(String geoS3FilePath) { this.geoS3FilePath = geoS3FilePath; }
    public String getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(String lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    public String getGeoMesh() { return geoMesh; }
    public void setGeoMesh(String geoMesh) { this.geoMesh = geoMesh; }
    public boolean getUpdateFlag() { return updateFlag; }
    public void setUpdateFlag(boolean updateFlag) { this.updateFlag = updateFlag; }
}
