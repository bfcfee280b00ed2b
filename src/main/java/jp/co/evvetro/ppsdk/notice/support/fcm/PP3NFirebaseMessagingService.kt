/*
 * Entry point for FCM. Each callback first makes sure the SDK manager exists in this process,
 * since FCM can start the service without the app having started the SDK, then forwards to the
 * notice controller.
 */
package jp.co.evvetro.ppsdk.notice.support.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

/**
 * Receives the app's FCM messages and new tokens and hands them to the notice library.
 */
class PP3NFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        PPSDKManager.sharedManager(applicationContext)
        PP3NNoticeController.getInstance().onRemotePushNotification(message)
    }

    /** FCM calls this off the main thread, where the token may be fetched. */
    override fun onNewToken(token: String) {
        PPSDKManager.sharedManager(applicationContext)
        // Nothing happens while the controller has no notification manager, which init creates.
        PP3NNoticeController.getInstance().notificationProcManager?.updateDeviceToken()
    }
}
