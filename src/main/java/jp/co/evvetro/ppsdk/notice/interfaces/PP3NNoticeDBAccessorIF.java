/*
 * Pages, reads, deletes and stores notices, keyed by notice id or by S3 file path. Passing the
 * last path of one page as offset fetches the next page.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

import java.util.ArrayList;

/**
 * The notice DB (files/ppsdk3/db/notice.ppdb).
 */
public interface PP3NNoticeDBAccessorIF {
    /** Up to limit paths after offset (null: from the first), in ascending order; null on a DB error. */
    ArrayList<PP3NNoticeS3FilePathEntity> getNoticeS3FilePathDataList(String offset, int limit);
    boolean deleteNoticeDataByNoticeS3FilePath(String noticeS3FilePath);
    PP3NNoticeDBEntity getNoticeDataByNoticeID(int noticeID);
    /** Stores the notice (replacing a stored one with its id); the number of rows written, null on a DB error. */
    Long registerNoticeData(PP3NNoticeDBEntity noticeData);
}
