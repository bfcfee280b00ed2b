/*
 * Both calls arrive through PP3NNoticeController, which forwards FCM messages and the SDK's state
 * updates here.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.os.HandlerThread
import com.google.firebase.messaging.RemoteMessage

/**
 * Turns detected notices and remote pushes into notifications.
 */
interface PP3NNotificationProcManagerIF {
    fun onRemotePushNotification(message: RemoteMessage)
    fun updateState(sdkThread: HandlerThread)
}
