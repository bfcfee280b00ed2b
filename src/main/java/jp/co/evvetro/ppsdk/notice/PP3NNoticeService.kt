/*
 * Handles notification work in the background: it sets up the SDK manager, then sends intents
 * whose noticeServiceProcKind extra is doNoticeTap to the notice controller's click handling, with
 * debug log entries before and after.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.Intent

import androidx.core.app.JobIntentService

import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

class PP3NNoticeService: JobIntentService() {
    companion object {
        /**
         * Intent extra key that selects the kind of work; its value is matched against
         * DO_NOTICE_TAP.
         */
        const val NOTICE_SERVICE_PROC_KIND = "noticeServiceProcKind"
        const val DO_NOTICE_TAP = "doNoticeTap"
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onHandleWork(intent: Intent) {
        PPSDKManager.sharedManager(applicationContext)

        val noticeController=
            PP3NNoticeController.getInstance()
        noticeController.mSdkContext?.debugLogGenerator?.generateDebugLog("debug","通知サービス処理開始 [intent:${intent}]",null)

        val procKind = intent.getStringExtra(NOTICE_SERVICE_PROC_KIND)
        // An intent with any other or missing kind is not routed anywhere; only the two debug log
        // entries are written.
        when (procKind) {
            DO_NOTICE_TAP -> {
                noticeController.onNotificationClick(intent)
            }
        }

        noticeController.mSdkContext?.debugLogGenerator?.generateDebugLog("debug","通知サービス処理終了 [intent:${intent}]",null)

    }




}
