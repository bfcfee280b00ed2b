/*
 * Runs one update pass and returns an error code. With no connected network it returns "1002" at
 * once. Under S3ResourceManager.lock it may refresh app-auth data and then the remote config. It
 * pages through S3 index files, picks the ADID-specific or common config object and downloads it
 * only when its key or modification time changed. After releasing the lock, it fires the
 * registered remote-config, notice, geo and beacon callbacks whose stored update times differ from
 * the app settings, and it returns "1042" if any geo callback returned false.
 */
package jp.co.evvetro.ppsdk.core.l2.s3resourcemanager

import android.content.Context
import android.net.ConnectivityManager
import java.security.MessageDigest
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ObjIndex
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController

/**
 * S3リソース更新処理
 *
 */
object S3ResourceUpdater {
    /**
     * S3リソース更新
     *
     * @param sdkContext    SDKコンテキスト
     * @param now           現在日時
     * @return              エラーコード
     */
    fun updateResources(sdkContext: PP3CSDKContextIF, now: Long) : String {
        // ネットワーク接続チェック
        val connectivityManager =
            sdkContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // This returns before the lock is taken, so an offline pass changes nothing and invokes no
        // callbacks.
        if (activeNetwork == null || !activeNetwork.isConnected) {
            // ネットワークが有効でない場合
            return "1002"
        }

        // エラーコード
        var errorCode : String = "0"
        // rc更新有無
        var remoteconfigUpdateFlg = false
        // Only the auth and remote-config steps are inside the lock; the callbacks below run after
        // it is released.
        synchronized(S3ResourceManager.lock) {
            val packageName = sdkContext.applicationContext.packageName
            val lastUpdateTime = sdkContext.sharePreferenceAccessor.getLong("app_auth_last_time",0)
            // Example with now=1,000,000 ms: a stored value of 600,000 gives 400,000 > 300,000, so
            // the auth step runs; 800,000 gives 200,000, so it is skipped. A stored time of 0 or
            // one later than now always runs it.
            if(lastUpdateTime == 0L
                || lastUpdateTime > now
                || (now - lastUpdateTime) > 5 * 60 * 1000) {
                // S3リソース更新情報取得
                val updateInfo = sdkContext.s3ResourceManager.getS3ResourceUpdateInfo()
                // If no update info is returned, the auth step is skipped, but the remote-config
                // step below still runs.
                if(updateInfo != null) {
                    var authData :String? = null
                    try {
                        // 更新情報から更新日時を取得し、Firebase更新日時と比較する
                        val resourceUpdateTime = PP3CSDKController.parseResourceUpdateTime(updateInfo, sdkContext)
                        // When the parsed resource time equals the stored Firebase update time, no
                        // auth request is made, `authData` stays null and nothing is applied.
                        if (resourceUpdateTime != sdkContext.appSettingAccessor.firebaseUpdateTime) {
                            // アプリ認証情報取得API実行
                            val appAuthResponse = sdkContext.networkAccessor.requestAppAuth(
                                    PP3CNetworkAccessorIF.appAuthUrl, sdkContext.applicationContext.packageName,
                                    sdkContext.appSettingAccessor.appAuthKey
                            )
                            // The response pair holds the status code as a string first and the
                            // body second; only "200" yields data to apply.
                            if (appAuthResponse.first == "200") {
                                // 認証成功時
                                authData = appAuthResponse.second
                            }
                            else {
                                // 認証失敗時は処理を継続するが、ログを出力する
                                PP3CSDKController.getInstance(sdkContext.applicationContext)
                                        .mSdkContext.debugLogGenerator.generateDebugLog("debug",
                                        "アプリ認証API(S3リソース更新処理) 認証失敗(Code:" + appAuthResponse.first + ", Data:" + appAuthResponse.second + ")"
                                        , null)
                                authData = null
                            }
                        }
                    }
                    catch (e: Exception) {
                        // 例外は無視して処理を継続する
                    }

                    // Applying the data has its own catch, so a failure here and a failure in the
                    // request above are each ignored independently, and the pass continues.
                    try {
                        if(authData != null) {
                            PP3CSDKController.applyAppAuthData(authData,sdkContext)
                        }
                    }
                    catch (e : Exception) {
                        // 例外は無視して処理を継続する
                    }

                }
            }

            // 最終更新日時取得(ミリ秒)
            val remoteconfigLastUpdateTime = sdkContext.sharePreferenceAccessor.getLong("remoteconfig_update_last_time",0)
            val remoteconfigNewUpdateTime = sdkContext.appSettingAccessor.remoteconfigUpdateTime
            // This check depends only on the two update times, not on whether the auth step ran.
            if(remoteconfigNewUpdateTime != remoteconfigLastUpdateTime) {

                val packageKey = "android/" + packageName
                val bytes = MessageDigest.getInstance("SHA-256").digest(packageKey.toByteArray())
                val objectKeyPrefix = "ppsdk3-s3"
                val objectKeyHash = bytes.joinToString("") { "%02x".format(it) }
                val objectKeyPrefixAll = "$objectKeyPrefix/$objectKeyHash/remoteconfig/"
                // The same query is appended to every index and object request, and its `t` value
                // changes whenever the remote config update time changes.
                val dateParam = "?t=$remoteconfigNewUpdateTime&uuid=${sdkContext.userDataAccessor.uuid}"
                // S3のインデックスJSONを取得(truncatedの間は次のインデックスを取得する)
                // パス：ppsdk3-s3/{パッケージ名のハッシュ}/remoteconfig/list/index{番号}.json.gz?t={リモートコンフィグ更新日時}&uuid={ユーザUUID}
                var index = 0
                // ADID別リモートコンフィグの最終更新日時
                var adidUpdateTime = ""
                // 共通リモートコンフィグの最終更新日時
                var commonUpdateTime = ""
                // A null list marks a failed listing, which skips the whole selection and storage
                // below.
                var remoteconfigs : MutableList<PP3CS3ObjIndex>? = mutableListOf()
                do {
                    // Numbering starts at 1. If pages 1 and 2 are truncated and page 3 is not,
                    // three requests are made: index1, index2 and index3.
                    index ++
                    val indexObjKey = objectKeyPrefixAll + "list/index" + index + ".json.gz" + dateParam
                    val result = sdkContext.s3ResourceAccessor.listObjects(indexObjKey)
                    if (result == null) {
                        // A single missing page discards the pages already read. The last time is
                        // then left unstored, so the next pass lists again.
                        remoteconfigs = null

                        break
                    }
                    remoteconfigs?.add(result)
                } while (result.isTruncated)

                if (remoteconfigs != null) {
                    val adid = sdkContext.userDataAccessor.adid
                    val remoteconfigAdidKey = objectKeyPrefixAll + "object/"+"adid/$adid/remoteconfig.json.gz"
                    val remoteconfigCommonKey = objectKeyPrefixAll + "object/"+"remoteconfig.json.gz"
                    var isAdid = false
                    var downloadFailed = false

                    for (indexPage in remoteconfigs) {
                        val s3keyPrefix = indexPage.prefix
                        for (fileEntity in indexPage.files) {
                            val s3key = s3keyPrefix + fileEntity.s3Key
                            // With a null adid only the common key can match. The keys are matched
                            // by `contains`, not by equality.
                            if (adid != null && s3key.contains(remoteconfigAdidKey)) {
                                adidUpdateTime = fileEntity.fileLastModified
                                isAdid = true

                                // This `break` leaves only the current page's loop. Later pages
                                // are still scanned, so a later match can overwrite either time,
                                // and `isAdid` stays true once set.
                                break
                            } else if (s3key.contains(remoteconfigCommonKey)) {
                                commonUpdateTime = fileEntity.fileLastModified
                            }
                        }
                    }

                    // ADID別または共通のリモートコンフィグが存在する場合、ADID別を優先して取得する
                    if (adidUpdateTime.length != 0 || commonUpdateTime.length != 0) {
                        val path : String
                        val remoteconfigKey : String
                        val remoteconfigUpdateTime : String
                        // When both objects are listed, the ADID-specific one wins, even if the
                        // common one was also found.
                        if (isAdid){
                            path = remoteconfigAdidKey + dateParam
                            remoteconfigKey = remoteconfigAdidKey
                            remoteconfigUpdateTime = adidUpdateTime
                        }
                        else{
                            path = remoteconfigCommonKey + dateParam
                            remoteconfigKey = remoteconfigCommonKey
                            remoteconfigUpdateTime = commonUpdateTime
                        }
                        // A `fileLastModified` that is not a decimal number throws here, and this
                        // part of the method has no catch.
                        val updateTime = remoteconfigUpdateTime.toLong()
                        // S3キーまたは更新日時が保存済みのものと異なる場合のみ更新する
                        if (sdkContext.remoteConfigAccessor.getS3key() != remoteconfigKey
                                || sdkContext.remoteConfigAccessor.getUpdateTime() != updateTime) {

                            // The request path carries the query string, but the stored key does
                            // not, so the comparison above ignores the `t` and `uuid` values.
                            val remoteconfigRes = sdkContext.s3ResourceAccessor.getObject(path)
                            // A null or empty body leaves the stored config as it is, the flag
                            // false and the last time unstored.
                            if (remoteconfigRes != null && remoteconfigRes.isNotEmpty()) {

                                // リモートコンフィグ保存
                                sdkContext.remoteConfigAccessor.updateRemoteConfig(remoteconfigKey,updateTime, remoteconfigRes)
                                // This flag alone triggers the remote-config callbacks after the
                                // lock is released.
                                remoteconfigUpdateFlg = true

                            } else {
                                downloadFailed = true
                            }
                        }
                    }
                    // The time is stored whenever the listing succeeded, even if no config was
                    // found, unless the download failed.
                    if (!downloadFailed) {
                        // The value is read from the app settings again here, rather than reusing
                        // the value compared above; once stored, the next pass skips this section
                        // until that setting changes.
                        sdkContext.sharePreferenceAccessor.putLong("remoteconfig_update_last_time",
                            sdkContext.appSettingAccessor.remoteconfigUpdateTime)
                    }
                }
            }
        }


        // リモートコンフィグ更新時
        if (remoteconfigUpdateFlg) {

            // リモートコンフィグ更新コールバック起動
            for (callback in S3ResourceManager.remoteConfigCallbacks.values) {
                // Callbacks run on the thread that called updateResources, in the map's iteration
                // order.
                callback()
            }
        }
        // 告知情報最終更新日時取得(ミリ秒)
        val noticeLastUpdateTime = sdkContext.sharePreferenceAccessor.getLong("notice_update_last_time",0)
        // This method never writes notice_update_last_time, so these callbacks fire on every pass
        // until a matching value is stored elsewhere.
        if(sdkContext.appSettingAccessor.noticeResourceUpdateTime != noticeLastUpdateTime) {
            // 告知情報更新コールバック起動
            for (callback in S3ResourceManager.noticeCallbacks.values) {
                callback()
            }
        }
        // ジオ情報更新
        val geoLastUpdateTime = sdkContext.sharePreferenceAccessor.getLong("geo_update_last_time",0)
        if(sdkContext.appSettingAccessor.geoResourceUpdateTime != geoLastUpdateTime) {
            var result = true
            // Every geo callback is run even after one returns false. With no callbacks
            // registered, `result` stays true and no error is set.
            for (callback in S3ResourceManager.geoCallbacks.values) {
                if (!callback()) {
                    result = false
                }
            }
            if(!result) {
                errorCode = "1042"
            }
        }

        // ビーコン情報最終更新日時取得(ミリ秒)
        val beaconLastUpdateTime = sdkContext.sharePreferenceAccessor.getLong("beacon_update_last_time",0)
        // As with notices, beacon_update_last_time is only read here, so the callbacks repeat
        // while the times differ.
        if(sdkContext.appSettingAccessor.beaconResourceUpdateTime != beaconLastUpdateTime) {
            // ビーコン情報更新コールバック起動
            for (callback in S3ResourceManager.beaconCallbacks.values) {
                callback()
            }
        }

        // A geo failure is the only case that turns "0" into a non-zero code after the network
        // check.
        return errorCode
    }

}
