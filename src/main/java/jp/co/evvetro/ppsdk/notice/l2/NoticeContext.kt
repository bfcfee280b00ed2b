/*
 * Builds the notice library's accessors for one SDK context and hands them out through
 * PP3NNoticeContextIF. The DB stores, log generator and frequency controller are created once
 * here. The frequency controller receives this context, so it reads the app frequency and event
 * counts through these same objects. The frequency, user-info and state accessors are anonymous
 * objects over the private prefs and the SDK state.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.db.NoticeDbStore
import jp.co.evvetro.ppsdk.notice.db.NoticeEventDbStore
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NAppFrequencyAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyControllerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeLogGeneratorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeStateAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeUserInfoAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NUserInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * The notice library's accessors. The app frequency and the user information live in the prefs
 * "jp.evvetro.ppsdk3.pp3n_notice".
 */
internal class NoticeContext(sdkContext: PP3CSDKContextIF) : PP3NNoticeContextIF {

    private val prefs = sdkContext.applicationContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
    private val noticeDBAccessor = NoticeDbStore(sdkContext)
    private val noticeEventDBAccessor = NoticeEventDbStore(sdkContext)
    private val noticeLogGenerator = NoticeLogGenerator(sdkContext)
    /**
     * FrequencyController receives this before the accessor fields below are set; it only stores
     * it and reads them when a check runs.
     */
    private val frequencyController = FrequencyController(this)

    private val appFrequencyAccessor = object : PP3NAppFrequencyAccessorIF {
        // Parsed anew on every call, so each caller gets its own object; null when nothing is
        // stored.
        override fun getAppFrequency(): Any? =
            prefs.getString(KEY_APP_FREQUENCY, null)?.let { JSONObject(it) }

        override fun getAppFrequencyTime(): Long? =
            if (prefs.contains(KEY_APP_FREQUENCY_TIME)) prefs.getLong(KEY_APP_FREQUENCY_TIME, 0) else null

        override fun setAppFrequency(json: String, time: Long): Boolean {
            // A frequency is {"count": impressions allowed, "term": seconds}.
            val valid = try {
                val obj = JSONObject(json)
                // count must parse as an Int, so 3 passes while 3.0 or "3" fail. term is cut to a
                // whole number, so 60 passes but 0.5 becomes 0 and fails. A missing key makes get
                // throw, which counts as invalid.
                obj.get("count") is Int && (obj.get("term") as? Number)?.toLong()?.let { it > 0 } == true
            } catch (e: JSONException) {
                false
            }
            if (!valid) return false
            // Both keys go in one edit, and commit's success becomes the result.
            return prefs.edit().putString(KEY_APP_FREQUENCY, json).putLong(KEY_APP_FREQUENCY_TIME, time).commit()
        }
    }

    private val noticeUserInfoAccessor = object : PP3NNoticeUserInfoAccessorIF {
        override fun getUserInfo(): PP3NUserInfo? =
            prefs.getString(KEY_USER_INFO, null)?.let { PP3NUserInfo.fromJson(it) }

        override fun setUserInfo(json: String): Boolean {
            try {
                // Parsed only to validate; the raw text is stored, and getUserInfo parses it again
                // on each read.
                PP3NUserInfo.fromJson(json)
            } catch (e: JSONException) {
                return false
            }
            return prefs.edit().putString(KEY_USER_INFO, json).commit()
        }
    }

    /** Notices are handled while the SDK works. */
    private val noticeStateAccessor = object : PP3NNoticeStateAccessorIF {
        override fun getNoticeState(): Boolean =
            sdkContext.ppsdkStateAccessor.getPPSdkState() == PP3CPPSdkState.WORK
    }

    override fun getNoticeDBAccessor(): PP3NNoticeDBAccessorIF = noticeDBAccessor
    override fun getAppFrequencyAccessor(): PP3NAppFrequencyAccessorIF = appFrequencyAccessor
    override fun getNoticeUserInfoAccessor(): PP3NNoticeUserInfoAccessorIF = noticeUserInfoAccessor
    override fun getNoticeStateAccessor(): PP3NNoticeStateAccessorIF = noticeStateAccessor
    override fun getNoticeLogGenerator(): PP3NNoticeLogGeneratorIF = noticeLogGenerator
    override fun getFrequencyController(): PP3NFrequencyControllerIF = frequencyController
    override fun getNoticeEventDBAccessor(): PP3NNoticeEventDBAccessorIF = noticeEventDBAccessor

    companion object {
        private const val PREF_FILE_NAME = "jp.evvetro.ppsdk3.pp3n_notice"
        private const val KEY_APP_FREQUENCY = "app_frequency"
        private const val KEY_APP_FREQUENCY_TIME = "app_frequency_time"
        private const val KEY_USER_INFO = "user_info"
    }
}
