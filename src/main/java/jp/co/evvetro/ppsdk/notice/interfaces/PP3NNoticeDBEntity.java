/*
 * Carries one row of the notice table between the notice DB and its callers. The fields map to
 * NoticeDbHelper's columns created, notice_id, notice_data, notice_s3_file_path and
 * last_update_time.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

/**
 * One row of the notice table.
 */
public class PP3NNoticeDBEntity {
    private String created;
    /**
     * An int, so an entity whose id is never set carries notice id 0 into the NOT NULL column.
     */
    private int noticeID;
    private String noticeData;
    private String noticeS3FilePath;
    private String lastUpdateTime;

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public int getNoticeID() { return noticeID; }
    public void setNoticeID(int noticeID) { this.noticeID = noticeID; }
    public String getNoticeData() { return noticeData; }
    public void setNoticeData(String noticeData) { this.noticeData = noticeData; }
    public String getNoticeS3FilePath() { return noticeS3FilePath; }
    public void setNoticeS3FilePath(String noticeS3FilePath) { this.noticeS3FilePath = noticeS3FilePath; }
    public String getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(String lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
