/*
 * Reads the app's own package info once, at construction, and wraps its version code and package
 * name in a PackageMgr. If the lookup fails, the exception goes to Logger and the version stays
 * "0".
 */
package jp.obvanex.sdk.android.v2.appinformation

import android.content.pm.PackageManager

import jp.obvanex.sdk.android.v2.IContextWrapper
import jp.obvanex.sdk.android.v2.Logger

class PackageMgrProvider(contextWrapper: IContextWrapper) {
    /**
     * Assigned in init, so it is set once construction finishes.
     */
    lateinit var packageMgr: IPackageMgr
        private set

    private var version: String = "0"
    private var packageName: String = ""

    init {
        val packageManager = contextWrapper.appContext.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(contextWrapper.appContext.packageName, 0)
            version = packageInfo.longVersionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.log("Failed to find packages.", e)
        }
        packageName = contextWrapper.appContext.packageName
        packageMgr = PackageMgr(version, packageName)
    }
}
