package jp.co.evvetro.ppsdk.core.l2.checkin

import android.app.Activity
import android.location.Location
import android.os.HandlerThread

import java.util.HashMap

import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInControllerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs one check-in at a time and delivers every report through runCheckIn on the main dispatcher.
 * Once a report marks the run finished, later reports are dropped until the next run starts.
 */
class CheckInController(val sdkContext: PP3CSDKContextIF): PP3CCheckInControllerIF {
    private var checkInRunning = false
    private var checkInFinished = false
    private val lock = Any()
    companion object {
        // Check-in callbacks of external callers, keyed by an ID that identifies the caller
        private val checkInCallbacks = HashMap<String, PP3CCheckInIF>()

        // Polls every 100 ms while the state is LOADING. It always waits a further 100 ms before
        // returning, so even a non-loading state costs at least 100 ms. It returns the last state
        // it read.
        private suspend fun waitUntilNotLoading(checkInController: CheckInController): PP3CPPSdkState {
            // Waiting processing during SDK launch
            var sdkState = checkInController.sdkContext.ppsdkStateAccessor.pPSdkState
            if (PP3CPPSdkState.LOADING == sdkState) {
                kotlinx.coroutines.delay(100)
                while(true) {
                    sdkState = checkInController.sdkContext.ppsdkStateAccessor.pPSdkState
                    if (PP3CPPSdkState.LOADING != sdkState) break
                    kotlinx.coroutines.delay(100)
                }
            }
            kotlinx.coroutines.delay(100)
            return sdkState
        }

        // Accepts "timeout" only as a String in 1..3600. Anything else gives 9: absent, out of
        // range, non-numeric, or a non-String (the cast throws and is caught). For example, "120"
        // gives 120 and "0" gives 9.
        private fun parseTimeout(checkInController: CheckInController, param: HashMap<String, Any?>): Int {
            try {
                return (param["timeout"] as String?).let {
                    return@let it?.toInt()?.let {
                        return@let if (1 <= it && it <= 3600) {
                            it
                        } else {
                            9
                        }
                    } ?: 9
                }
            } catch (e: Exception) {
            }
            return 9
        }
    }

    /**
     * The map lives in the companion object, so it is shared by every instance. Reusing an ID
     * replaces the earlier callback.
     */
    override fun addCheckInCallback(callBackId: String, checkInCallback: PP3CCheckInIF) {
        checkInCallbacks[callBackId] = checkInCallback
    }

    private fun runCheckIn(
        code: String,
        message: String,
        result: PPCheckInResult?,
        callback: (PPCheckInResult?, Int, String) -> Unit,
        markFinished: Boolean
        ) {
        // The lock makes the finished check and the finished flag one step. After a call with
        // markFinished, every later report is dropped. The callback runs later on the main thread,
        // not inside this call.
        synchronized(lock) {
            if (checkInFinished) {
                return
            }
            if (markFinished) checkInFinished = true
            CoroutineScope(Dispatchers.Main).launch {
                callback(result, code.toInt(), message)
            }
        }
    }

    override fun updateState(sdkThread: HandlerThread) {
        // Nothing to do here
    }

    /**
     * "Update location information and send check-in request to server" in SDK API
     * timeout (optional)
     * UnitSec
     * Default 9 seconds
     * From 1 to 3600 seconds
     */
    override fun updateLocationAndCheckIn(activity: Activity, param: HashMap<String, Any?>?, callback: (PPCheckInResult?, Int, String) -> Unit) {
        // A second call while a run is active gets 1041 and starts nothing.
        if (checkInRunning) {
            return runCheckIn("1041",
                "現在チェックイン処理中", null, callback, false)
        }
        checkInRunning = true
        checkInFinished = false
        CoroutineScope(Dispatchers.IO).launch { //  Run in background I/O thread (non-UI thread)
            // Do not execute processing if SDK initialization processing is in progress
            waitUntilNotLoading(this@CheckInController)
            // If execution is requested in a non-work state
            if (sdkContext.ppsdkStateAccessor.pPSdkState != PP3CPPSdkState.WORK) {
                runCheckIn("1011",
                    "iBeacon取得サービスを停止している", null, callback, false)
                checkInRunning = false
                return@launch
            }
            // If we have not been able to send device information since the last SDK launch
            if (sdkContext.sharePreferenceAccessor.isUnsentCommon) {
                runCheckIn(
                    "1009", "デバイス情報の送信をしていない", null, callback, false
                )
                checkInRunning = false
                return@launch
            }

            try {
                // Read once per run and passed to the locator, so a later change does not affect a
                // request already made.
                val coarse = PPLocalParameter.getInstance().coarseLocation

                // Callback functions for location information update processing
                // finish function
                // Argument 1 Location information after update
                // Argument 2 Return status
                // Argument 3 Message when returning status is an error
                val  finish: (Location?, Int, String?) -> Unit = finish@{ loc, statCd, errMsg ->
                    // Processing in case of error
                    if (null != errMsg) {
                        // Locator errors are reported with the locator's own status code.
                        runCheckIn(statCd.toString(), errMsg, null, callback, false)
                        return@finish
                    }

                    // Do nothing if SDK initialization processing is in progress
                    if (PP3CPPSdkState.LOADING == sdkContext.ppsdkStateAccessor.pPSdkState) {
                        runCheckIn("1010",
                            "PPSDKが起動されていない", null, callback, false)
                        return@finish
                    }
                    // Do nothing if it is not in work state
                    if (PP3CPPSdkState.WORK != sdkContext.ppsdkStateAccessor.pPSdkState) {
                        runCheckIn("1011",
                            "iBeacon取得サービスを停止している", null, callback, false)
                        return@finish
                    }
                    // The user position is updated before the result is reported, whether or not a
                    // location was obtained.
                    sdkContext.userPositionManager.updateUserPosition(false);

                    // Just check to see if the GPS sampling was successful
                    loc?.also {
                        // PPCheckInResult is built from the acquired location information and returned to the caller
                        var result = PPCheckInResult()
                        result.no = 0
                        result.message = "チェックイン成功"
                        result.userPosition = PPUserPosition(
                            loc,
                            null
                        )
                        runCheckIn("0", "", result, callback, false)
                        return@finish
                    }

                    // Location acquisition failed
                    runCheckIn("1000",
                        "位置情報が取得できなかったためチェックインに失敗しました。", null, callback, false)
                }

                // Request location update processing
                PPLocator.getInstance().getLocation(activity, finish, coarse)

                // Report that location acquisition is in progress
                runCheckIn(
                    "1020", "位置情報取得中",
                    null, callback, false)

                // The default timeout of 9 waits 9000 ms. The 1021 report that follows is sent
                // even if a location result was already delivered. It also marks the run finished,
                // so a later location result is dropped.
                kotlinx.coroutines.delay((parseTimeout(this@CheckInController, param ?: HashMap()) * 1000).toLong())
                runCheckIn(
                    "1021", "タイムアウト", null, callback, true)
                checkInRunning = false
                return@launch
            } catch (ex: SpamException) {
                runCheckIn(ex.statCd.toString(), ex.message.toString(), null, callback, false)
                checkInRunning = false
            }
        }
    }
}
