/*
 * NoticeContext implements this as true only while the SDK state is WORK.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;


/**
 * Whether notices are to be handled now.
 */
public interface PP3NNoticeStateAccessorIF {
    boolean getNoticeState();
}
