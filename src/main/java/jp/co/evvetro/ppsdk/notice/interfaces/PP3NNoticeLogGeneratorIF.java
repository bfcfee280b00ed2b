/*
 * Builds the block, impression and tap logs of a notice. A block log carries whatever check
 * results and message explain why the notice was not shown, an impression log carries both
 * frequency results and the options, and a tap log carries only the notice and its trigger.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

import org.json.JSONObject;

/**
 * Writes the notice logs (log type "notice") into the SDK's log DB.
 */
public interface PP3NNoticeLogGeneratorIF {
    void createNoticeBlockLog(JSONObject notice, PP3NFrequencyCheckResult appFrequency, PP3NFrequencyCheckResult noticeFrequency, JSONObject trigger, JSONObject options, PP3NPermissionResult permission, PP3NPublishDateResult publishDate, PP3NConditionsResult conditions, String message);
    void createNoticeImpLog(JSONObject notice, PP3NFrequencyCheckResult appFrequency, PP3NFrequencyCheckResult noticeFrequency, JSONObject trigger, JSONObject options);
    void createNoticeTapLog(JSONObject notice, JSONObject trigger);
}
