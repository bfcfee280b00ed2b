package jp.co.evvetro.ppsdk.core.interfaces;

/** The user's ids: the SDK's uuid, the advertising id and the push device token. */
public interface PP3CUserDataAccessorIF {
    String getUuid();

    String getAdid();

    String getDeviceToken();

    void setDeviceToken(String deviceToken);
}
