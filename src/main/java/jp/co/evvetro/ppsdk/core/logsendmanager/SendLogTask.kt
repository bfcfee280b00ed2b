/*
 * A periodic task that uploads stored logs when the SDK is working and the configured interval
 * since the last successful send has passed. Under the shared lock, it first runs the registered
 * pre-send callbacks. It then pages through logs fetched with true, followed by logs fetched with
 * false, into packets of at most sendLimit entries, and submits every packet in a single network
 * call. A packet's callback deletes that packet's entities on "200", and the send time and failure
 * flag are stored only when no callback reported an error.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager

import android.content.Context
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import java.util.Date

internal class SendLogTask(
    private val logDBAccessor: PP3CLogDBAccessorIF,
    private val networkAccessor: PP3CNetworkAccessorIF,
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
) : PP3CBaseTask("PP3CLogSenderManager_SendLogTask") {

    override fun doTask(context: Context): Int {
        if (!LogSendManager.sdkWorking) {
            return 1
        }

        val currentTime = Date().time
        val lastSendTime = sharePreferenceAccessor.getLong("log_send_last_time", 0)
        // The interval check is skipped when no send time is stored (0) or when the clock is not
        // past it, for example after the device clock moved backwards.
        if (lastSendTime != 0L && currentTime > lastSendTime){
            val sendLogInterval = remoteConfigAccessor.getValue("log.send_log_interval", Int::class.java, 86400)
            // The interval is in seconds. With the default 86400 and a last send at T ms, sending
            // resumes once the current time reaches T + 86,400,000.
            if (sendLogInterval != null && lastSendTime + (sendLogInterval*1000L) > currentTime) {
                return 1
            }
        }

        synchronized(LogSendManager.lock) {
            // Every callback except GenerateUserLogCallback runs first. That one runs later, and
            // only if at least one log exists.
            for (callback in LogSendManager.beforeLogSendCallbacks) {
                if (callback.key != "GenerateUserLogCallback"){
                callback.value.invoke()
                }
            }

            var logSendHasError = false
            // A one-row probe with null arguments checks whether anything is stored. A null result
            // ends the task with -1, and the send time is not updated.
            val anyLogList = logDBAccessor.getLogList(null, null, 1) ?: return -1

            if (anyLogList.size > 0) {
                val buildUserLog = LogSendManager.beforeLogSendCallbacks["GenerateUserLogCallback"]
                if (buildUserLog != null) {
                    buildUserLog.invoke()
                }

                // One timestamp is shared by the headers and by every packet body.
                val timestamp = System.currentTimeMillis()
                val headers = buildHeaders(timestamp)

                val url = PP3CConst.logSendURL
                val callbacks = ArrayList<PP3CLogSendObj>()
                var sendContinue = true
                var sendLimit = remoteConfigAccessor.getValue("log.send_log_count", Int::class.java, 100) ?: 100
                if (sendLimit < 2) {
                    sendLimit = Math.max(sendLimit, 2)
                }

                // combineUserLog stays true while pages are read with true, and curMaxRecordId is
                // the paging cursor. newUserLog holds the first "user" entity found, and that
                // entity is added again at the front of every later packet, which takes up one
                // slot of the limit.
                var combineUserLog = true
                var curMaxRecordId: Long? = null
                var newUserLog: PP3CLogDBEntity? = null

                do {
                    val logList = ArrayList<PP3CLogDBEntity>()
                    newUserLog?.let { logList.add(it) }

                    if (combineUserLog) {
                        val immediateLogList = logDBAccessor.getLogList(true, curMaxRecordId, sendLimit - logList.size) ?: return -1
                        // The scan runs only until a user entity has been found.
                        if (immediateLogList.isNotEmpty() && newUserLog == null) {
                            for (log in immediateLogList) {
                                if (log.logType == "user") {
                                    newUserLog = log
                                    break
                                }
                            }
                        }
                        logList.addAll(immediateLogList)

                        // A short page switches to the false phase. Its remaining room is filled
                        // from the start of the false logs, and the cursor moves to that list's
                        // last id. For example, with a limit of 100, 30 + 70 rows keep the loop
                        // going, while 30 + 20 rows stop it.
                        if (logList.isEmpty() || logList.size < sendLimit) {
                            val otherLogList = logDBAccessor.getLogList(false, null, sendLimit - logList.size) ?: return -1
                            logList.addAll(otherLogList)
                            curMaxRecordId = if (otherLogList.isNotEmpty()) {
                                otherLogList[otherLogList.size - 1].id
                            } else {
                                null
                            }

                            combineUserLog = false
                            sendContinue = logList.size == sendLimit
                        } else {
                            // A full page moves the cursor to its last row and stays in the true
                            // phase.
                            curMaxRecordId = logList[logList.size - 1].id
                        }
                    } else {
                        // In the false phase, each page is read from the cursor. A full packet
                        // moves the cursor on, while a short one ends the loop; the size counted
                        // includes any repeated user entity.
                        val otherLogList = logDBAccessor.getLogList(false, curMaxRecordId, sendLimit - logList.size) ?: return -1
                        logList.addAll(otherLogList)
                        curMaxRecordId = if (logList.size == sendLimit) {
                            logList[logList.size - 1].id
                        } else {
                            sendContinue = false
                            null
                        }
                    }

                    // Such a packet can hold nothing but the repeated user entity, for example
                    // when the next page comes back empty. A single log skipped this way is
                    // neither sent nor deleted in this run.
                    if (logList.isNotEmpty() && !(callbacks.size > 0 && logList.size == 1)) { // later packets holding a single log are skipped
                        val logJson = buildLogJson(timestamp, logList)

                        val callback: (String, String) -> Unit = { responseCode, body ->

                            if (responseCode != "200") {
                                // This flag is read after sendMultiLog returns, so only callbacks
                                // run by then can block the time update.
                                logSendHasError = true
                            } else {
                                val logIdList = ArrayList<Long>()
                                for (log in logList) {
                                    logIdList.add(log.id)
                                }
                                logDBAccessor.deleteLogListByIDList(logIdList)
                            }
                        }

                        callbacks.add(PP3CLogSendObj(logJson, callback))
                    }
                } while (sendContinue)

                networkAccessor.sendMultiLog(headers, url, callbacks)
            }

            // This is also reached when the probe found no logs, so a run with nothing to send
            // still records the send time and clears the failure flag.
            if (!logSendHasError) {
                sharePreferenceAccessor.putLong("log_send_last_time", currentTime)
                sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)
            }
        }

        return 1
    }
}
