/*
 * Decides whether a notice may show by counting recorded impressions through the notice event
 * accessor. The app frequency is read from the app frequency accessor and lets everything pass
 * when none is stored.
 */
package jp.co.evvetro.ppsdk.notice.l2

import java.util.Date
import jp.co.evvetro.ppsdk.notice.db.NoticeEventDbStore
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyControllerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import org.json.JSONObject

/**
 * A frequency {"count": n, "term": s} lets a notice show while fewer than n impressions ("imp"
 * events) were recorded in the s seconds before the check: of any notice for the app frequency, of
 * the notice itself for a notice's own frequency. Without a frequency nothing is limited.
 */
internal class FrequencyController(private val noticeContext: PP3NNoticeContextIF) : PP3NFrequencyControllerIF {

    override fun checkAppFrequency(noticeID: Int, date: Date): PP3NFrequencyCheckResult {
        val frequency = noticeContext.appFrequencyAccessor.appFrequency as JSONObject?
            ?: return PP3NFrequencyCheckResult(true)
        return check(null, frequency, date)
    }

    override fun checkNoticeFrequency(noticeID: Int, frequency: JSONObject, date: Date): PP3NFrequencyCheckResult =
        check(noticeID, frequency, date)

    private fun check(noticeID: Int?, frequency: JSONObject, date: Date): PP3NFrequencyCheckResult {
        // A missing count (read as -1), or a term that is missing, zero or negative, lets the
        // notice pass with no count or limit in the result.
        val limit = frequency.optInt("count", -1)
        val term = frequency.optLong("term", 0)
        if (limit < 0 || term <= 0) return PP3NFrequencyCheckResult(true)
        // Example: term 3600 gives the UTC time one hour before date, in NoticeEventDbStore's text
        // form, as the lower bound for created.
        val since = NoticeEventDbStore.format(Date(date.time - term * 1000))
        val count = noticeContext.noticeEventDBAccessor.countNoticeEvent(noticeID, "imp", since)
        // With limit 3, a count of 2 passes and a count of 3 blocks; limit 0 always blocks.
        return PP3NFrequencyCheckResult(count < limit, count, limit, term)
    }
}
