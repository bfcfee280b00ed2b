/*
 * Brings the notice DB up to date when the SDK passes its thread to updateState.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.os.HandlerThread

/**
 * Keeps the notice DB in step with the notice files of the resource bucket.
 */
interface PP3NNoticeResourceManagerIF {
    fun updateState(sdkThread: HandlerThread)
}
