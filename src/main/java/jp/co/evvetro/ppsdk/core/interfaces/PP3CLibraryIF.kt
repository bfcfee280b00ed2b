package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/**
 * A library the SDK controller loads by class name (a Kotlin object).
 */
interface PP3CLibraryIF {
    fun initLibrary(sdkContext: PP3CSDKContextIF)
    fun updateState(sdkThread: HandlerThread)
    fun requestLibraryPermissionDialog(permitList: ArrayList<String>)
}
