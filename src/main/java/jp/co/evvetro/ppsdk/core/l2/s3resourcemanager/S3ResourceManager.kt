/*
 * Keeps the process-wide state for S3 resource updates: a lock, an `enabled` flag and four
 * callback maps keyed by caller id, which S3ResourceUpdater reads during an update. Construction
 * registers an UpdateS3ResourceTask with the task manager, set to run after the task named
 * "PP3AAdidManager_GetAdidTask". updateState derives `enabled` from the SDK state. When `enabled`
 * goes from false to true, it posts one asynchronous update to the given HandlerThread.
 * getS3ResourceUpdateInfo builds the info-object key and fetches it through the S3 resource
 * accessor.
 */
package jp.co.evvetro.ppsdk.core.l2.s3resourcemanager

import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import java.util.Date
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * S3リソース更新実装
 *
 */
class S3ResourceManager(sdkContext: PP3CSDKContextIF) : PP3CS3ResourceManagerIF {

    /**
     * S3リソース更新タスク
     */
    val updateTask: UpdateS3ResourceTask

    /**
     * SDKコンテキスト
     */
    val sdkContext: PP3CSDKContextIF = sdkContext

    companion object {
        /**
         * S3ResourceUpdater.updateResources holds this lock around its app-auth and remote-config
         * steps, so runs from the task and from the handler post cannot overlap there.
         */
        val lock = Object()

        /**
         * The result code of the update is discarded, and any exception is swallowed, so a failed
         * run posted from updateState leaves no trace.
         */
        private fun run(manager:S3ResourceManager) {
            try {
                // S3リソース更新
                Thread.currentThread().name

                S3ResourceUpdater.updateResources(manager.sdkContext, Date().time)

            } catch (exception: Exception) {
                exception.message
            }

        }

        /**
         * リモートコンフィグ更新完了コールバック
         */
        val remoteConfigCallbacks = HashMap<String, () -> Unit>()

        /**
         * ジオ情報更新完了コールバック
         */
        val geoCallbacks = HashMap<String, () -> Boolean>()

        /**
         * 告知情報更新完了コールバック
         */
        val noticeCallbacks = HashMap<String, () -> Unit>()

        /**
         * ビーコン情報更新完了コールバック
         */
        val beaconCallbacks = HashMap<String, () -> Unit>()

        /**
         * S3リソース更新処理有効状態
         * これがfalseの場合、S3リソース更新は行われない。
         */
        var enabled = false
    }


    init {
        // The pre-task name is added right after construction and before addTask, so the
        // dependency is already set when the task manager receives the task.
        this.updateTask = UpdateS3ResourceTask(sdkContext)
        // AdID取得完了後に更新処理を実施する
        this.updateTask.mPreTasks.add("PP3AAdidManager_GetAdidTask")
        sdkContext.taskManager.addTask(this.updateTask, true)
    }



    override fun addRemoteConfigCallback(callBackId: String, remoteConfigCallback: () -> Unit) {
        // Registering an id that is already present replaces its earlier callback, because the map
        // holds one entry per id.
        remoteConfigCallbacks[callBackId] = remoteConfigCallback
    }
    override fun delRemoteConfigCallback(callBackId: String) {
        remoteConfigCallbacks.remove(callBackId)
    }

    /**
     * Geo callbacks return a result; if any returns false, updateResources reports "1042".
     */
    override fun addGeoCallback(callBackId: String, geoCallback: () -> Boolean) {
        geoCallbacks[callBackId] = geoCallback
    }
    override fun delGeoCallback(callBackId: String) {
        geoCallbacks.remove(callBackId)
    }

    override fun addNoticeCallback(callBackId: String, noticeConfigCallback: () -> Unit) {
        noticeCallbacks[callBackId] = noticeConfigCallback
    }
    override fun delNoticeCallback(callBackId: String) {
        noticeCallbacks.remove(callBackId)
    }

    override fun addBeaconCallback(callBackId: String, beaconConfigCallback: () -> Unit) {
        beaconCallbacks[callBackId] = beaconConfigCallback
    }
    override fun delBeaconCallback(callBackId: String) {
        beaconCallbacks.remove(callBackId)
    }

    override fun getS3ResourceUpdateInfo(): String? {
        // The key prefix is the same one S3ResourceUpdater builds for the remote config path, and
        // both derive it from the same package name.
        val packageKey = "android/" + sdkContext.applicationContext.packageName
        val bytes = MessageDigest.getInstance("SHA-256").digest(packageKey.toByteArray())
        val objectKeyPrefix = "ppsdk3-s3"
        // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives a
        // 64-character path segment.
        val objectKeyHash = bytes.joinToString("") { "%02x".format(it) }
        val objectKeyPrefixAll = "$objectKeyPrefix/$objectKeyHash/resource/info.json.gz?uuid=${sdkContext.userDataAccessor.uuid}"
        return sdkContext.s3ResourceAccessor.getResourceInfo(objectKeyPrefixAll)
    }

    override fun doUpdateS3Resource(): String {
        // Runs the update on the caller's thread and returns the updater's code: "0" on success,
        // "1002" with no connected network, or "1042" if a geo callback failed.
        return S3ResourceUpdater.updateResources(sdkContext, Date().time)
    }

    override fun updateState(sdkThread: HandlerThread) {
        // The value before the change is kept so that an update is started only on a false-to-true
        // transition.
        val orgEnabled = enabled
        var currentEnabled = enabled


        val currentState = sdkContext.ppsdkStateAccessor.ppSdkState
        "currentState:$currentState".apply {}
        Thread.currentThread().name
        when (currentState) {
            // Example: in STOP, `enabled` becomes false and app_auth_last_time is set to 0. The
            // next enabling transition then passes both the task's interval check and the
            // updater's zero check, so auth is fetched at once.
            PP3CPPSdkState.STOP -> {
                currentEnabled = false
                // SDK停止時は最終更新時刻をクリアする
                updateTask.sdkContext.sharePreferenceAccessor.putLong("app_auth_last_time",0L)
            }
            else -> {
                currentEnabled = true
            }
        }
        // The flag is written before the post, so the posted run and UpdateS3ResourceTask.doTask
        // already see the new value.
        enabled = currentEnabled

        // 無効->有効の場合に
        // 即時でS3リソース更新処理を実施する。
        if(!orgEnabled
                    && currentEnabled ) {
            // 非同期でS3リソース更新処理を行う。
            Handler(sdkThread.looper).post{
                // If `enabled` was already true, a repeated non-STOP state posts nothing.
                run(this)
            }
        }
    }

}
