/*
 * Receives the app's reply to the pre-push callback. onReceive marks success when the broadcast
 * result code is RESULT_OK, then releases a one-count latch that a waiting thread can block on.
 */
package jp.co.evvetro.ppsdk.notice.notification

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import java.util.concurrent.CountDownLatch

/**
 * プッシュ前コールバック
 */
internal class ResultWaitReceiver(val sdkContext: PP3CSDKContextIF) : BroadcastReceiver() {
    /** 結果判定用ラッチ        */
    val resultLatch: CountDownLatch

    /** プッシュ前コールバックの結果        */
    var succeeded = false

    init {
        resultLatch = CountDownLatch(1)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        sdkContext.debugLogGenerator
            .generateDebugLog("debug", "プッシュ前コールバック(アプリ→通知Lib)", null)
        // Any other result code leaves succeeded false.
        if (resultCode == Activity.RESULT_OK) {
            succeeded = true
        }
        // Because succeeded is set before the count-down, a thread released from await on this
        // latch reads its final value.
        resultLatch.countDown()
    }
}
