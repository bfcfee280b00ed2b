/*
 * Pairs the S3 path of a stored notice with its last update time, as getNoticeS3FilePathDataList
 * pages them out of the notice DB.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

/**
 * S3 file path of a stored notice with its last update time.
 */
public class PP3NNoticeS3FilePathEntity {
    private String noticeS3FilePath;
    private String lastUpdateTime;

    public String getNoticeS3FilePath() { return noticeS3FilePath; }
    public void setNoticeS3FilePath(String noticeS3FilePath) { this.noticeS3FilePath = noticeS3FilePath; }
    public String getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(String lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
