package jp.co.evvetro.ppsdk.notice.interfaces;


/**
 * The notice event DB (files/ppsdk3/db/noticeEvent.ppdb).
 */
public interface PP3NNoticeEventDBAccessorIF {
    /** The new row id, or -1 on failure. */
    long registerNoticeEventData(PP3NNoticeEventDBEntity eventData);
    /** The number of events of the notice (null: of all notices) and action since date (null: ever). */
    int countNoticeEvent(Integer noticeID, String action, String date);
}
