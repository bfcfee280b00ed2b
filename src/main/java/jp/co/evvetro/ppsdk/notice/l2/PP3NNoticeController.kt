/*
 * Holds the notice library's parts for the process. init builds the notice context, resource
 * manager and notification manager from an SDK context. The public methods forward to those parts
 * and do nothing until init has run. A notification tap ends in onNotificationClick, which records
 * a tap event and log, then opens the notice's URL or the app.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import com.google.firebase.messaging.RemoteMessage
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.noticeresource.NoticeResourceManager
import jp.co.evvetro.ppsdk.notice.notification.NoticeNotificationProcManager
import jp.co.evvetro.ppsdk.notice.notification.PP3NNoticeOpenReceiver
import org.json.JSONObject

/**
 * The notice library's controller: it holds the notice resource manager and the notification
 * manager, and handles notification taps.
 */
class PP3NNoticeController private constructor() {

    /**
     * Set only by init. While it is null, onNotificationClick returns at once and
     * requestLibraryPermissionDialog adds nothing.
     */
    var mSdkContext: PP3CSDKContextIF? = null
        private set

    internal var noticeContext: NoticeContext? = null
        private set
    internal var resourceManager: NoticeResourceManager? = null
        private set
    internal var notificationProcManager: NoticeNotificationProcManager? = null
        private set
    private var clickWatchedApplication: Application? = null

    /**
     * Synchronized so two callers cannot build two sets of parts at once. A repeat with the same
     * SDK context keeps the existing parts, while a different context replaces them all.
     */
    @Synchronized
    internal fun init(sdkContext: PP3CSDKContextIF) {
        if (mSdkContext === sdkContext) return
        mSdkContext = sdkContext
        val context = NoticeContext(sdkContext)
        noticeContext = context
        resourceManager = NoticeResourceManager(sdkContext, context)
        notificationProcManager = NoticeNotificationProcManager(sdkContext, context)
        // From Android 12 a tap opens the activity that takes ACTION_NOTICE_CLICK; its intent
        // then takes the receiver's path like a tap below Android 12.
        val application = sdkContext.applicationContext as? Application ?: return
        // Callbacks are registered once per Application, so a later init with a new SDK context
        // but the same Application does not handle one launch twice.
        if (clickWatchedApplication === application) return
        clickWatchedApplication = application
        application.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    val intent = activity.intent
                    // A null savedInstanceState means a fresh creation, so an activity recreated
                    // with the same intent does not record the tap again.
                    if (savedInstanceState == null && intent?.action == ACTION_NOTICE_CLICK) {
                        PP3NNoticeOpenReceiver().onReceive(activity, intent)
                    }
                }

                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
    }

    fun updateState(sdkThread: HandlerThread) {
        resourceManager?.updateState(sdkThread)
        notificationProcManager?.updateState(sdkThread)
    }

    fun onRemotePushNotification(message: RemoteMessage) {
        notificationProcManager?.onRemotePushNotification(message)
    }

    /**
     * A tap, from PP3NNoticeService or PP3NNoticeOpenReceiver: records it (a "tap" event and log)
     * and opens the notice's URL, or the app when it has none.
     */
    fun onNotificationClick(intent: Intent) {
        val sdkContext = mSdkContext ?: return
        val context = noticeContext ?: return
        // A missing or non-numeric notification_id skips the tap event and log, but the URL or app
        // below still opens.
        val noticeId = intent.getStringExtra("notification_id")?.toIntOrNull()
        if (noticeId != null) {
            context.noticeEventDBAccessor.registerNoticeEventData(PP3NNoticeEventDBEntity().apply {
                noticeID = noticeId
                noticeAction = "tap"
            })
            // Without trigger_kind the trigger kind is time. The int extras use -1 as the absent
            // marker, so id and tag_id are added only for other values.
            val trigger = JSONObject().put("kind", intent.getStringExtra("trigger_kind") ?: "time")
            intent.getIntExtra("trigger_id", -1).takeIf { it != -1 }?.let { trigger.put("id", it) }
            intent.getIntExtra("trigger_tag_id", -1).takeIf { it != -1 }?.let { trigger.put("tag_id", it) }
            intent.getStringExtra("trigger_event")?.let { trigger.put("event", it) }
            context.noticeLogGenerator.createNoticeTapLog(JSONObject().put("id", noticeId), trigger)
        }

        val appContext = sdkContext.applicationContext
        val url = intent.getStringExtra("notification_url")
        // An empty URL counts as none. The launch intent is null when the app has no launcher
        // activity, and then nothing opens.
        val open = if (!url.isNullOrEmpty()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } else {
            appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        } ?: return
        // Needed because the application context, not an activity, starts it.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            appContext.startActivity(open)
        } catch (e: ActivityNotFoundException) {
            sdkContext.debugLogGenerator.storeErrorLog(e)
        }
    }

    companion object {
        const val ACTION_NOTICE_CLICK = "jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK"

        /**
         * Created with the class, so getInstance never returns null.
         */
        private val instance = PP3NNoticeController()

        @JvmStatic
        fun getInstance(): PP3NNoticeController = instance
    }
}
