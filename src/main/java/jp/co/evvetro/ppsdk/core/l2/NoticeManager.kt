package jp.co.evvetro.ppsdk.core.l2

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.l2.s3resourcemanager.S3ResourceManager

/**
 * Refreshes the notices when the SDK's work state changes: the notice callbacks registered with the
 * resource manager run again.
 */
class NoticeManager(sdkContext: PP3CSDKContextIF) : SdkFunction(sdkContext) {
    fun refresh(force: Boolean) {
        if (!enabled && !force) return
        for (callback in S3ResourceManager.noticeCallbacks.values.toList()) {
            callback()
        }
    }
}
