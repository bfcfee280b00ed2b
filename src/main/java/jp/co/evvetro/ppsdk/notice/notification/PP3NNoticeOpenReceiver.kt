/*
 * Handles the broadcast sent when a notification is tapped. When the intent carries
 * pp3_notification_flg set to true, the notification and trigger extras are copied into a new
 * intent tagged with the DO_NOTICE_TAP process kind, and that intent is handed to the notice
 * controller. PPSDKManager.sharedManager is called before the controller is fetched from
 * NoticeControllerHolder. A tap whose intent lacks the flag is logged and ignored.
 */
package jp.co.evvetro.ppsdk.notice.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.PP3NNoticeService
import jp.co.evvetro.ppsdk.notice.l2.NoticeControllerHolder

/**
 * 通知タップ時のメッセージ受信
 */
class PP3NNoticeOpenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent has no extras to read, so nothing is logged or forwarded.
        if (intent == null) {
            return
        }

        try {
            PPSDKManager.sharedManager(context)
            val controller = NoticeControllerHolder.get()

            // 通知クリック検知ログの出力
            controller.mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "通知クリック検知", null)

            // PP3による通知を採用したことを示すフラグを参照し、
            // 通知によるパラメータを処理対象とするか否かを判定する
            if (!intent.getBooleanExtra("pp3_notification_flg", false)) {
                // PP3以外の通知だった場合、処理を中断する
                controller.mSdkContext?.debugLogGenerator?.generateDebugLog(
                    "debug",
                    "通知クリック検知処理中断(PP3以外の通知)",
                    null
                )
                return
            }
            // 通知パラメータの取得
            val notificationId = intent.getStringExtra("notification_id")
            val notificationTitle = intent.getStringExtra("notification_title")
            val notificationMessage = intent.getStringExtra("notification_message")
            val notificationUrl = intent.getStringExtra("notification_url")
            val triggerKind = intent.getStringExtra("trigger_kind")
            // Missing integer trigger extras arrive as -1, and missing string extras as null. Both
            // are forwarded unchanged.
            val triggerId = intent.getIntExtra("trigger_id", -1)
            val triggerTagId = intent.getIntExtra("trigger_tag_id", -1)
            val triggerEvent = intent.getStringExtra("trigger_event")
            val pushStart = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart")
            val pushEnd = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd")

            // The new intent names no target component; it only carries data for
            // onNotificationClick.
            val noticeIntent = Intent()
            noticeIntent.putExtra(PP3NNoticeService.NOTICE_SERVICE_PROC_KIND, PP3NNoticeService.DO_NOTICE_TAP)
            noticeIntent.putExtra("notification_id", notificationId)
            noticeIntent.putExtra("notification_title", notificationTitle)
            noticeIntent.putExtra("notification_message", notificationMessage)
            noticeIntent.putExtra("notification_url", notificationUrl)
            noticeIntent.putExtra("trigger_kind", triggerKind)
            noticeIntent.putExtra("trigger_id", triggerId)
            noticeIntent.putExtra("trigger_tag_id", triggerTagId)
            noticeIntent.putExtra("trigger_event", triggerEvent)
            noticeIntent.putExtra("jp.evvetro.ppsdk3.android.notice.pushStart", pushStart)
            noticeIntent.putExtra("jp.evvetro.ppsdk3.android.notice.pushEnd", pushEnd)
            // タップ処理の実行
            controller.onNotificationClick(noticeIntent)
        } catch (e: Exception) {
            // Any exception, including one from the controller, is caught here, and the receiver
            // returns normally.
            e.message
        }
    }
}
