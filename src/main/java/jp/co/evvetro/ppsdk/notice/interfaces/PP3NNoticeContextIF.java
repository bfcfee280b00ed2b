/*
 * The single context the notice parts receive to reach every shared accessor and helper.
 * NoticeContext implements it, and FrequencyController reads the app frequency and event counts
 * through it.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;


/**
 * What the notice library's parts share: its accessors, log generator and frequency controller.
 */
public interface PP3NNoticeContextIF {
    PP3NNoticeDBAccessorIF getNoticeDBAccessor();
    PP3NAppFrequencyAccessorIF getAppFrequencyAccessor();
    PP3NNoticeUserInfoAccessorIF getNoticeUserInfoAccessor();
    PP3NNoticeStateAccessorIF getNoticeStateAccessor();
    PP3NNoticeLogGeneratorIF getNoticeLogGenerator();
    PP3NFrequencyControllerIF getFrequencyController();
    PP3NNoticeEventDBAccessorIF getNoticeEventDBAccessor();
}
