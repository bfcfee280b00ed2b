/*
 * Android notification setup for notices: it creates the notice channel once, naming it from the
 * app settings or the app label, and it fetches the Firebase Cloud Messaging token. Fetching the
 * token returns null when notifications are disabled and the value device_token_error on failure.
 * When a stored token differs from the fetched one, it deletes the token and asks for a fresh one.
 */
package jp.co.evvetro.ppsdk.notice.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.support.fcm.FirebaseAppProvider

internal object NoticeNotificationHelper {

    /**
     * The settings apply only when the channel is first created; an existing channel keeps its old
     * name even if the label later changes.
     */
    fun createNotificationChannel(sdkContext: PP3CSDKContextIF) {
        val context = sdkContext.applicationContext

        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val existingChannel: NotificationChannel? =
            notificationManager.getNotificationChannel("jp.evvetro.ppsdk3.android.notice.ChannelId")
        if (existingChannel == null) {
            val notificationChannelName = getNoticeChannelName(sdkContext)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val noticeChannel = NotificationChannel(
                "jp.evvetro.ppsdk3.android.notice.ChannelId",
                notificationChannelName,
                importance
            )
            // Private visibility shows the notification on the lock screen but hides its content.
            noticeChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationManager.createNotificationChannel(noticeChannel)
        }
    }

    /**
     * Tasks.await blocks, so this must run off the main thread; on the main thread await throws
     * IllegalStateException, which the inner catch turns into device_token_error.
     */
    fun fetchDeviceToken(context: Context, sdkContext: PP3CSDKContextIF): String? {
        return try {
            val notificationManagerCompat: NotificationManagerCompat =
                NotificationManagerCompat.from(sdkContext.applicationContext)
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                return null
            }
            // A new provider is built on each call, so its cached FirebaseApp is not reused
            // between calls.
            val firebaseApp = FirebaseAppProvider().getFirebaseApp(context, sdkContext)
            val firebaseMessaging = firebaseApp.get(FirebaseMessaging::class.java)

            val retrievedToken: String?
            try {
                val task = firebaseMessaging.token
                Tasks.await(task)
                if (!task.isSuccessful) return "device_token_error"
                retrievedToken = task.result
            } catch (e: Exception) {
                e.message //can't retrieve deviceToken
                sdkContext.debugLogGenerator.storeErrorLog(e)
                return "device_token_error"
            }

            var deviceToken: String? = retrievedToken
            val currentToken = sdkContext.userDataAccessor.deviceToken
            // With stored token A and fetched token B, the code deletes the token and fetches
            // again, returning the new token or device_token_error; with no stored token, B is
            // returned unchanged.
            if (currentToken != null && retrievedToken != currentToken) {
                try {
                    val deleteTask = firebaseMessaging.deleteToken()
                    Tasks.await(deleteTask)
                    // The result of the delete is ignored, and the second fetch goes ahead either
                    // way.
                    deleteTask.isSuccessful
                } catch (e: Exception) {
                    e.message //can't delete deviceToken
                }
                deviceToken = "device_token_error"
                try {
                    val refreshTask = firebaseMessaging.token
                    Tasks.await(refreshTask)
                    if (refreshTask.isSuccessful)
                        deviceToken = refreshTask.result
                } catch (e: Exception) {
                    e.message //can't refresh deviceToken
                    sdkContext.debugLogGenerator.storeErrorLog(e)
                }
            }
            deviceToken
        } catch (e: Exception) {
            e.message
            "device_token_error"
        }
    }

    /**
     * On any RuntimeException it falls back to the app's label, taken literally or from resources,
     * followed by a Japanese "notice from" suffix.
     */
    fun getNoticeChannelName(sdkContext: PP3CSDKContextIF): String {
        val context = sdkContext.applicationContext
        return try {
            sdkContext.appSettingAccessor.getNoticeLabel()
        } catch (e: RuntimeException) {
            val label =
                if (context.applicationInfo.labelRes == 0) context.applicationInfo.nonLocalizedLabel.toString()
                else context.getString(context.applicationInfo.labelRes)
            "${label}からのお知らせ"
        }
    }

}
