/*
 * Carries one notice_event row. NoticeEventDbStore stores only noticeID and noticeAction and sets
 * created itself, so an id or created value given by a caller is not written.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

/**
 * One row of the notice_event table (an impression "imp" or a tap "tap").
 */
public class PP3NNoticeEventDBEntity {
    private long id;
    private String created;
    private int noticeID;
    private String noticeAction;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public int getNoticeID() { return noticeID; }
    public void setNoticeID(int noticeID) { this.noticeID = noticeID; }
    public String getNoticeAction() { return noticeAction; }
    public void setNoticeAction(String noticeAction) { this.noticeAction = noticeAction; }
}
