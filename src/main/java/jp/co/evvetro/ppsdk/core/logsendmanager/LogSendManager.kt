/*
 * Coordinates log uploading. The constructor registers a send task and a delete task with the task
 * manager, and copies identity values into companion fields that the request builders and the
 * tasks read. Each state update sets the shared sdkWorking flag and queues a retry on the SDK
 * thread, and that retry resends only if a failure was recorded in preferences. The companion lock
 * serializes sending and deletion across this class and both tasks.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager

import android.os.Handler
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

class LogSendManager constructor(private val sdkContext: PP3CSDKContextIF) : PP3CLogSenderManagerIF {

    /**
     * These fields are process-wide, and each new instance overwrites the identity values.
     */
    companion object {
        var ppmVer: String = ""
        var appName = ""
        var uuid: String = ""
        var appAuthKey: String = ""

        var sdkWorking: Boolean = false
        /**
         * Callbacks are keyed by id, so adding with an existing id replaces the earlier callback.
         * SendLogTask invokes them before it sends.
         */
        val beforeLogSendCallbacks = HashMap<String, () -> Any>()
        val lock = Any()
    }

    init{
        val sendLogTask = SendLogTask(sdkContext.logDBAccessor, sdkContext.networkAccessor, sdkContext.sharePreferenceAccessor, sdkContext.remoteConfigAccessor)
        val deleteCacheLogTask = DeleteLogTask(sdkContext.logDBAccessor, sdkContext.remoteConfigAccessor)
        sdkContext.taskManager.addTask(sendLogTask, true)
        sdkContext.taskManager.addTask(deleteCacheLogTask, false)

        ppmVer = sdkContext.appSettingAccessor.ppmVer
        appName = sdkContext.applicationContext.packageName
        uuid = sdkContext.userDataAccessor.uuid
        appAuthKey = sdkContext.appSettingAccessor.appAuthKey
    }

    /**
     * Collects pages of logs into upload packets, then hands every packet to the network accessor
     * in a single call. Each packet's callback deletes that packet's logs on a "200" response; on
     * any other code it stores the failure flag.
     */
    private fun sendLogs(sendAll: Boolean) {
        synchronized (lock) {
            val timestamp = System.currentTimeMillis()
            val headers = buildHeaders(timestamp)

            val url = PP3CConst.logSendURL
            val callbacks = ArrayList<PP3CLogSendObj>()
            var failFlg = false

            var sendLimit = sdkContext.remoteConfigAccessor.getValue("log.send_log_count", Int::class.java, 100) ?: 100
            // The limit is raised to at least 2, so a configured 0 or 1 becomes 2.
            if (sendLimit < 2) {
                sendLimit = Math.max(sendLimit, 2)
            }

            // This is the paging cursor passed to getLogList. It is set to the id of the last row
            // of each full page.
            var maxRecordId: Long? = null
            var hasMore = true
            while (hasMore){
                val logList = ArrayList<PP3CLogDBEntity>()
                // The do-while(false) runs exactly once and exists only so that break can leave
                // the page fetch early.
                do {
                    // A null result abandons the whole send, and packets collected so far are not
                    // sent.
                    val immediateLogList = sdkContext.logDBAccessor.getLogList(true, maxRecordId, sendLimit) ?: return
                    logList.addAll(immediateLogList)

                    // A short page ends paging. For example, with a limit of 100 and 40 rows
                    // returned, no further page is fetched.
                    if (logList.size < sendLimit) {
                        // When sendAll is false and the page had rows, the remaining room (100 -
                        // 40 = 60 in that example) is filled by calling getLogList with false.
                        if (logList.isNotEmpty() && !sendAll){
                            val otherLogList = sdkContext.logDBAccessor.getLogList(false, null, sendLimit - logList.size) ?: return
                            logList.addAll(otherLogList)
                        }

                        hasMore = false
                        break
                    }

                    // A full page leaves hasMore true and moves the cursor, so the next round
                    // fetches from this row onward.
                    maxRecordId = logList[logList.size - 1].id
                } while (false)

                if (logList.isNotEmpty()) {
                    val logJson = buildLogJson(timestamp, logList)

                    // The lambda captures this round's logList, so each packet deletes only its
                    // own ids.
                    val callback: (String, String) -> Unit = { responseCode, body ->
                        if (responseCode != "200") {
                            sdkContext.sharePreferenceAccessor.putBoolean("log_send_failure_flg", true)
                            // failFlg is checked just after sendMultiLog returns, so only
                            // callbacks invoked before that return stop the flag from being
                            // cleared.
                            failFlg = true
                        } else {
                            val logIdList = ArrayList<Long>()
                            for (log in logList) {
                                logIdList.add(log.id)
                            }

                            sdkContext.logDBAccessor.deleteLogListByIDList(logIdList)
                        }
                    }

                    callbacks.add(PP3CLogSendObj(logJson, callback))
                }
            }

            sdkContext.networkAccessor.sendMultiLog(headers, url, callbacks)

            // The stored failure flag is cleared only when no callback reported a code other than
            // "200".
            if (!failFlg) {
                sdkContext.sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)
            }
        }
    }

    override fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Any) {
        beforeLogSendCallbacks[callBackId] = beforeLogSendCallback
    }

    override fun delBeforeLogSendCallback(callBackId: String) {
        beforeLogSendCallbacks.remove(callBackId)
    }

    /**
     * Does nothing unless a previous send stored the failure flag. It then resends with sendAll
     * true, which skips the fill with the other log kind.
     */
    override fun resendLogWhenFailed() {
        if (sdkContext.sharePreferenceAccessor.getBoolean("log_send_failure_flg", false)) {
            sendLogs(true)
        }
    }

    override fun sendRTLogs() {
        sendLogs(false)
    }

    /**
     * WORK enables the tasks, LOADING leaves the flag as it was, and every other state disables
     * them. A resend attempt is queued on the given thread in every case.
     */
    override fun updateState(sdkThread: HandlerThread) {
        val state = sdkContext.ppsdkStateAccessor.getPPSdkState()
        when (state) {
            PP3CPPSdkState.WORK -> { sdkWorking = true }
            PP3CPPSdkState.LOADING -> {
            }
            else -> {
                sdkWorking = false
            }
        }
        val handler = Handler(sdkThread.looper)
        handler.post { resendLogsSafely() }
    }

    /**
     * Any Exception from the resend is caught here, so it does not escape from the handler
     * callback on the SDK thread.
     */
    private fun resendLogsSafely() {
        try {
            resendLogWhenFailed()
        } catch (e: java.lang.Exception) {
            // resend errors are swallowed
            e.message
        }
    }
}
