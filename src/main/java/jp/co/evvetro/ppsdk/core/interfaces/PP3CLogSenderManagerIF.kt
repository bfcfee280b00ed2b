package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CLogSenderManagerIF {
    fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Any)
    fun delBeforeLogSendCallback(callBackId: String)
    fun resendLogWhenFailed()
    fun sendRTLogs()
    fun updateState(sdkThread: HandlerThread)
}
