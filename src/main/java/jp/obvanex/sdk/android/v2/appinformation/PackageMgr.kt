/*
 * Plain holder of an app version string and a bundle name.
 */
package jp.obvanex.sdk.android.v2.appinformation

class PackageMgr(override val version: String, override val bundleName: String): IPackageMgr
