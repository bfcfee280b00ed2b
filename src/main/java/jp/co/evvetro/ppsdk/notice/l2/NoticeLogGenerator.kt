/*
 * Turns notice outcomes into JSON logs and passes them to the SDK's log DB accessor as type
 * notice. Each log starts from the same base of action, notice, trigger and a UTC created time,
 * then adds only the parts given.
 */
package jp.co.evvetro.ppsdk.notice.l2

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.db.NoticeEventDbStore
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NConditionsResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeLogGeneratorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NPermissionResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NPublishDateResult
import org.json.JSONObject

/**
 * Notice logs go into the SDK's log DB as log type "notice", with "action" block, imp or tap.
 */
internal class NoticeLogGenerator(private val sdkContext: PP3CSDKContextIF) : PP3NNoticeLogGeneratorIF {

    override fun createNoticeBlockLog(
        notice: JSONObject, appFrequency: PP3NFrequencyCheckResult?, noticeFrequency: PP3NFrequencyCheckResult?,
        trigger: JSONObject, options: JSONObject?, permission: PP3NPermissionResult?,
        publishDate: PP3NPublishDateResult?, conditions: PP3NConditionsResult?, message: String?
    ) {
        // Null arguments leave their keys out, so a block log can hold anything from a bare
        // message to every check result.
        register(log("block", notice, trigger).apply {
            appFrequency?.let { put("app_frequency", it.toJson()) }
            noticeFrequency?.let { put("notice_frequency", it.toJson()) }
            options?.let { put("options", it) }
            permission?.let { put("permission", it.toJson()) }
            publishDate?.let { put("publish_date", it.toJson()) }
            conditions?.let { put("conditions", it.toJson()) }
            message?.let { put("message", it) }
        })
    }

    override fun createNoticeImpLog(
        notice: JSONObject, appFrequency: PP3NFrequencyCheckResult?, noticeFrequency: PP3NFrequencyCheckResult?,
        trigger: JSONObject, options: JSONObject
    ) {
        register(log("imp", notice, trigger).apply {
            appFrequency?.let { put("app_frequency", it.toJson()) }
            noticeFrequency?.let { put("notice_frequency", it.toJson()) }
            // Unlike in a block log, options is required here and always written.
            put("options", options)
        })
    }

    override fun createNoticeTapLog(notice: JSONObject, trigger: JSONObject) {
        register(log("tap", notice, trigger))
    }

    private fun log(action: String, notice: JSONObject, trigger: JSONObject) = JSONObject().apply {
        put("action", action)
        put("notice", notice)
        put("trigger", trigger)
        // Uses the same UTC text format as the event rows' created column.
        put("created", NoticeEventDbStore.now())
    }

    private fun register(json: JSONObject) {
        // Serialized here, so the log DB receives finished JSON text.
        sdkContext.logDBAccessor.registerLog("notice", json.toString(), false)
    }
}
