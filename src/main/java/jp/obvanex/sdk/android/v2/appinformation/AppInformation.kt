/*
 * Copies the app version and bundle name from an IPackageMgr at construction.
 */
package jp.obvanex.sdk.android.v2.appinformation

class AppInformation(
    private val sdkVersion: String,
    packageMgr: IPackageMgr
) {
    val version: String = packageMgr.version
    val bundleName: String = packageMgr.bundleName
}
