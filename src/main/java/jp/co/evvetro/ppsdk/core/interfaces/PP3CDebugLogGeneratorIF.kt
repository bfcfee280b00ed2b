package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CDebugLogGeneratorIF {
    fun generateDebugLog(level: String, message: String, e: Throwable?): Long
    fun setupCallback()
    fun storeErrorHandlerLog(throwable: Throwable)
    fun storeErrorLog(throwable: Throwable)
    fun updateState(sdkThread: HandlerThread)
}
