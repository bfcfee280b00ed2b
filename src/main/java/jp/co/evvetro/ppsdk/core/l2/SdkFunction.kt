/*
 * Base for the SDK functions whose enabled flag follows the SDK state; subclasses such as
 * StateObserver call super first, so the flag is current before their own work runs.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * One of the SDK's functions that runs only while the SDK works: updateState turns it on in WORK and off
 * in STOP (LOADING keeps it as it is). The device engines behind the location service and the sensors
 * are not part of this build; these functions only follow the state.
 */
open class SdkFunction(val sdkContext: PP3CSDKContextIF) {
    /**
     * Volatile so a read on another thread sees the last value updateState wrote; it starts false
     * and stays false until the first WORK.
     */
    @Volatile var enabled = false
        private set

    open fun updateState(sdkThread: HandlerThread) {
        when (sdkContext.ppsdkStateAccessor.ppSdkState) {
            PP3CPPSdkState.WORK -> enabled = true
            PP3CPPSdkState.LOADING -> {}
            else -> enabled = false
        }
    }
}
