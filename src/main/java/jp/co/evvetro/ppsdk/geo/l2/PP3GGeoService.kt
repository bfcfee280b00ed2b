/*
 * Runs geo-related intents as background work: each intent the service receives goes to the
 * PP3GGeoController singleton, with debug log entries before and after.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent

import androidx.core.app.JobIntentService

import jp.co.evvetro.ppsdk.core.PPSDKManager

class PP3GGeoService : JobIntentService() {
    companion object {
        internal const val JOB_ID = 2001
    }

    override fun onHandleWork(intent: Intent) {
        try {
            // Called before any controller access, so the SDK manager is set up before the
            // controller is used.
            PPSDKManager.sharedManager(applicationContext)

            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.generateDebugLog("debug","ジオサービス処理 開始 [intent:${intent}]",null)
            PP3GGeoController.getInstance().onIntentReceive(intent)
            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.generateDebugLog("debug","ジオサービス処理 終了 [intent:${intent}]",null)
        } catch (e: java.lang.Exception) {
            // Any exception is stored as an error log and not rethrown, so the work item ends
            // without failing.
            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.storeErrorLog(e)
        }

    }

}
