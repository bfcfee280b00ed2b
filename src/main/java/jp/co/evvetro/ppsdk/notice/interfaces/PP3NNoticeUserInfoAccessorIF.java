/*
 * Reads and stores the user-info API's JSON; NoticeContext keeps the raw text and parses it on
 * each read.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;


/**
 * The user information of the user-info API (POI and member groups).
 */
public interface PP3NNoticeUserInfoAccessorIF {
    PP3NUserInfo getUserInfo();
    /** Stores the API's JSON; false when it cannot be read. */
    boolean setUserInfo(String json);
}
