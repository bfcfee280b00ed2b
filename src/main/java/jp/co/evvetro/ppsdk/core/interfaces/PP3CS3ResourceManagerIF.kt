package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/**
 * Resource sync: callbacks run when the remote config, notice, geo or beacon resources change.
 */
interface PP3CS3ResourceManagerIF {
    fun addRemoteConfigCallback(callBackId: String, remoteConfigCallback: () -> Unit)
    fun delRemoteConfigCallback(callBackId: String)
    fun addGeoCallback(callBackId: String, geoCallback: () -> Boolean)
    fun delGeoCallback(callBackId: String)
    fun addNoticeCallback(callBackId: String, noticeConfigCallback: () -> Unit)
    fun delNoticeCallback(callBackId: String)
    fun addBeaconCallback(callBackId: String, beaconConfigCallback: () -> Unit)
    fun delBeaconCallback(callBackId: String)
    fun getS3ResourceUpdateInfo(): String?
    fun doUpdateS3Resource(): String
    fun updateState(sdkThread: HandlerThread)
}
