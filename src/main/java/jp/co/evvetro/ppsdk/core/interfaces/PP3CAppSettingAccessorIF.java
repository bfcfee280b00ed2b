package jp.co.evvetro.ppsdk.core.interfaces;

/**
 * The app's settings for the SDK (auth key, SDK and library versions, notification icon and label) and the
 * resource update times the app auth API reports.
 */
public interface PP3CAppSettingAccessorIF {
    String getAppAuthKey();

    String getPpmVer();

    String getDebugVer();

    void setDebugVer(String ver);

    String getNoticeVer();

    void setNoticeVer(String ver);

    String getGeoVer();

    void setGeoVer(String ver);

    String getAdidVer();

    void setAdidVer(String ver);

    String getBeaconVer();

    void setBeaconVer(String ver);

    long getFirebaseUpdateTime();

    long getRemoteconfigUpdateTime();

    long getNoticeResourceUpdateTime();

    long getGeoResourceUpdateTime();

    long getBeaconResourceUpdateTime();

    int getNoticeIcon();

    String getNoticeLabel();
}
