/*
 * The entry point that the SDK loads for geo support; it stamps the geo version, hands the SDK
 * context to PP3GGeoController and forwards state changes to it.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * The geo library, loaded by the SDK controller by class name.
 */
object PP3GGeoLibrary : PP3CLibraryIF {

    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        // The controller keeps the library only while this version equals the SDK's.
        sdkContext.appSettingAccessor.geoVer = PP3CConst.SDK_VERSION
        PP3GGeoController.getInstance().init(sdkContext)
    }

    override fun updateState(sdkThread: HandlerThread) {
        PP3GGeoController.getInstance().updateState(sdkThread)
    }

    /**
     * The geo library adds nothing to permitList.
     */
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
    }
}
