/*
 * Passes one state update on, first to the S3 resource manager and then to the log sender manager,
 * both with the HandlerThread the caller gives.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * Hands the SDK's state on to the resource sync and the log sender.
 */
class SdkStateUpdater(private val sdkContext: PP3CSDKContextIF) {
    fun updateState(sdkThread: HandlerThread) {
        sdkContext.s3ResourceManager.updateState(sdkThread)
        sdkContext.logSenderManager.updateState(sdkThread)
    }
}
