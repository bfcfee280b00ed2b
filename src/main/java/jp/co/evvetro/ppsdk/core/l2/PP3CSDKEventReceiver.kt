package jp.co.evvetro.ppsdk.core.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * Hands the SDK's events to the SDK controller: the platform's BOOT_COMPLETED, MY_PACKAGE_REPLACED
 * and TIME_SET, and the locations LocationUpdater asks the platform for ("jp.pp.android.location.changed").
 */
class PP3CSDKEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PPSDKManager.sharedManager(context).controller.onIntentReceive(intent)
    }
}
