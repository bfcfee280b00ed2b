/*
 * Logs SDK state transitions: each updateState first refreshes the inherited enabled flag, then
 * compares the state's name with the one it saw last.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * Watches the SDK's state and writes a "sys" debug log when it differs from the last one seen.
 */
class StateObserver(sdkContext: PP3CSDKContextIF) : SdkFunction(sdkContext) {
    /**
     * Starts null, so the first call always logs, e.g. "SDK状態:null -> LOADING"; a repeat of the
     * same state logs nothing.
     */
    @Volatile private var lastState: String? = null

    override fun updateState(sdkThread: HandlerThread) {
        super.updateState(sdkThread)
        val state = sdkContext.ppsdkStateAccessor.ppSdkState.name
        if (state != lastState) {
            sdkContext.debugLogGenerator.generateDebugLog("sys", "SDK状態:$lastState -> $state", null)
            lastState = state
        }
    }
}
