/*
 * Derives the SDK state on each call from two stored values, so it always reflects the latest app
 * auth response and remote config download.
 */
package jp.co.evvetro.ppsdk.core.l2.accessor

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF

/**
 * The SDK's state: STOP when the app auth API reported the app stopped, LOADING until a remote config has
 * been downloaded, WORK after that.
 */
class PPSdkStateAccessor(
    private val appSettingAccessor: AppSettingAccessor,
    private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
) : PP3CPPSdkStateAccessorIF {
    /**
     * Order matters: a stop status wins even without a remote config, so a stopped app with no
     * s3key is STOP, not LOADING; otherwise a stored s3key alone makes it WORK.
     */
    override fun getPPSdkState(): PP3CPPSdkState = when {
        appSettingAccessor.isStopped() -> PP3CPPSdkState.STOP
        remoteConfigAccessor.getS3key() == null -> PP3CPPSdkState.LOADING
        else -> PP3CPPSdkState.WORK
    }
}
