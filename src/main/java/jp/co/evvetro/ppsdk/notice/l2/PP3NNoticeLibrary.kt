/*
 * Connects the notice library to the SDK through PP3CLibraryIF. initLibrary records the library
 * version and sets up the controller singleton, and updateState forwards to it. The permission
 * hook adds the notification permission when it is needed.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * The notice library, loaded by the SDK controller by class name.
 */
object PP3NNoticeLibrary : PP3CLibraryIF {

    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        // The controller keeps the library only while this version equals the SDK's.
        sdkContext.appSettingAccessor.noticeVer = PP3CConst.SDK_VERSION
        PP3NNoticeController.getInstance().init(sdkContext)
    }

    override fun updateState(sdkThread: HandlerThread) {
        PP3NNoticeController.getInstance().updateState(sdkThread)
    }

    /** Adds the notification permission from Android 13 while it is not granted. */
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
        // Before initLibrary has set an SDK context, nothing is added.
        val context = PP3NNoticeController.getInstance().mSdkContext?.applicationContext ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !permitList.contains(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            permitList.add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
