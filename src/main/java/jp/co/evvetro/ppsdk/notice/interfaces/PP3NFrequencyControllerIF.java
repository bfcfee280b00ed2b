/*
 * Gives the app-wide or a notice's own frequency verdict at a given date; checkResult false blocks
 * the notice.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

import java.util.Date;
import org.json.JSONObject;

/**
 * Judges the app-wide and per-notice frequency limits against the recorded impressions.
 */
public interface PP3NFrequencyControllerIF {
    PP3NFrequencyCheckResult checkAppFrequency(int noticeID, Date date);
    PP3NFrequencyCheckResult checkNoticeFrequency(int noticeID, JSONObject frequency, Date date);
}
