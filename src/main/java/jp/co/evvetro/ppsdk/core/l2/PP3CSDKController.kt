package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import java.util.Objects
import java.util.concurrent.CountDownLatch
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.l2.accessor.AppSettingAccessor
import jp.co.evvetro.ppsdk.core.l2.debuglog.DebugLogGenerator
import jp.co.evvetro.ppsdk.core.l2.s3resourcemanager.S3ResourceManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * SDK Controller.
 *
 * @property mSdkContext SDK Object Storage Class.
 * @property mVersionUpManager SDK Version Up Processing Class.
 * @property mDebugLibraryIF PP3CLibraryIF IF for the debug side
 * @property mNoticeLibraryIF PP3CLibraryIF for the notice side
 * @property mGeoLibraryIF PP3CLibraryIF IF on the Geolibrary side
 * @property mAdidLibraryIF PP3CLibraryIF IF on the adid side
 * @property mBeaconLibraryIF PP3CLibraryIF for the side of the beacon
 * @property mSdkEventThread Thread for onIntentReceive
 * @property mSdkEventHandler Handler for onIntentReceive
 * @property mOldLocationList Version Pending Location Information List
 * @property mOldWiFiDataList Version Pending Wi-Fi Information List
 */
internal class PP3CSDKController private constructor(mContext: Context) {
    // region: Property

    var mSdkContext: SdkContext
    private var mVersionUpManager: VersionUpManager

    /**
     * Last observed work state, compared on each update to detect a change.
     */
    private var mWork = false
    private var mDebugLibraryIF: PP3CLibraryIF? = null
    private var mNoticeLibraryIF: PP3CLibraryIF? = null
    private var mGeoLibraryIF: PP3CLibraryIF? = null
    private var mAdidLibraryIF: PP3CLibraryIF? = null
    private var mBeaconLibraryIF: PP3CLibraryIF? = null

    private var threadIndex: Long = 0
    private var mSdkEventThread: HandlerThread? = null
    private var mSdkEventHandler: Handler? = null

    /**
     * Null means nothing is pending or the data has already been inherited.
     */
    private var mOldLocationList: ArrayList<PP3CLocationDBEntity>? = null
    private var mOldWiFiDataList: ArrayList<JSONArray>? = null

    // endregion

    // region: Controller

    /**
     * Controller initialization processing.
     *
     * @param mContext Context.
     */
    init {
        // SDK version up processing.
        mVersionUpManager = VersionUpManager(mContext)
        Objects.toString(Thread.currentThread())
        mVersionUpManager.checkVersionUp()
        mOldLocationList = mVersionUpManager.getOldLocationList()
        mOldWiFiDataList = mVersionUpManager.getOldWiFiDataList()

        // SDK Scheme Object Storage Class Initializer.
        mSdkContext = SdkContext(mContext)
        (mSdkContext.debugLogGenerator as DebugLogGenerator).setupCallback()

        // RemoteConfig get completion notification.
        (mSdkContext.s3ResourceManager as S3ResourceManager).addRemoteConfigCallback(REMOTE_CONFIG_CALLBACK_ID) {
            updateSDKState(true)
            true
        }

        // mWork is still false here, so a LOADING state counts as not working when the controller
        // starts.
        mWork = getCurrentSDKState()
        val sdkVersion = mSdkContext.appSettingAccessor.ppmVer

        // Initialize the debug library.
        mDebugLibraryIF = initLibrary(DEBUG_CONTROLLER_CLASS_NAME)
        if (mDebugLibraryIF != null) {
            // Disable the library if its version does not match.
            if (sdkVersion != mSdkContext.appSettingAccessor.debugVer) {
                // Unlike the other libraries, the debug version is cleared only on a mismatch, not
                // when the library is absent.
                mDebugLibraryIF = null
                mSdkContext.appSettingAccessor.debugVer = null
            }
        }

        // Initialize the notification library.
        mNoticeLibraryIF = initLibrary(NOTICE_CONTROLLER_CLASS_NAME)
        if (mNoticeLibraryIF != null) {
            // Disable the library if its version does not match.
            if (sdkVersion != mSdkContext.appSettingAccessor.noticeVer) {
                mNoticeLibraryIF = null
                mSdkContext.appSettingAccessor.noticeVer = null
            }
        } else {
            // An absent library also clears its stored version, so a stale version is not kept for
            // a library that cannot load.
            mSdkContext.appSettingAccessor.noticeVer = null
        }

        // Initialize the GeoLibrary.
        mGeoLibraryIF = initLibrary(GEO_CONTROLLER_CLASS_NAME)
        if (mGeoLibraryIF != null) {
            // Disable the library if its version does not match.
            if (sdkVersion != mSdkContext.appSettingAccessor.geoVer) {
                mGeoLibraryIF = null
                mSdkContext.appSettingAccessor.geoVer = null
            }
        } else {
            mSdkContext.appSettingAccessor.geoVer = null
        }

        // Initialize the ADID library.
        mAdidLibraryIF = initLibrary(ADID_MANAGER_CLASS_NAME)
        if (mAdidLibraryIF != null) {
            // Disable the library if its version does not match.
            if (sdkVersion != mSdkContext.appSettingAccessor.adidVer) {
                mAdidLibraryIF = null
                mSdkContext.appSettingAccessor.adidVer = null
            }
        } else {
            mSdkContext.appSettingAccessor.adidVer = null
        }

        // Initialize the beacon library.
        mBeaconLibraryIF = initLibrary(BEACON_MANAGER_CLASS_NAME)
        if (mBeaconLibraryIF != null) {
            // Disable the library if its version does not match.
            if (sdkVersion != mSdkContext.appSettingAccessor.beaconVer) {
                mBeaconLibraryIF = null
                mSdkContext.appSettingAccessor.beaconVer = null
            }
        } else {
            mSdkContext.appSettingAccessor.beaconVer = null
        }

        // Processing each function according to the SDK state.
        updateSDKState(false)
    }

    /**
     * Get SDK work state.
     *
     * @return Returns true if the operating state is present, false if not.
     */
    private fun getCurrentSDKState(): Boolean {
        // LOADING keeps the last known value, so a transient loading phase is never reported as a
        // work-state change.
        return when (mSdkContext.ppsdkStateAccessor.getPPSdkState()) {
            // Operating.
            PP3CPPSdkState.WORK -> true

            // Initialize.
            PP3CPPSdkState.LOADING -> mWork

            // STOP.
            else -> false
        }
    }

    // endregion

    // region: Version Up Pending

    /**
     * Location information takeover.
     *
     */
    @Synchronized
    private fun inheritLocationData() {
        // The list is registered entry by entry and then dropped, so a second call does nothing.
        if (mOldLocationList != null) {
            for (locationData in mOldLocationList!!) {
                mSdkContext.locationManager.registerLocation(locationData)
            }
            mOldLocationList = null
        }
    }

    /**
     * Wi-Fi information takeover.
     *
     */
    @Synchronized
    private fun inheritWiFiData() {
        // The whole list is passed in one call and then dropped.
        if (mOldWiFiDataList != null) {
            mSdkContext.wifiLogger.generateInheritWiFiLog(mOldWiFiDataList!!)
            mOldWiFiDataList = null
        }
    }

    // endregion

    // region: Library

    /**
     * Method to reflect classes.
     *
     * @param libraryClass The name of the class to create the class.
     * @return Interfaces defined in the created class or null.
     */
    private fun initLibrary(libraryClass: String): PP3CLibraryIF? {
        return try {
            val klass = Class.forName(libraryClass)
            // A class that is not a Kotlin object has a null objectInstance, and the cast then
            // throws; a missing class throws ClassNotFoundException. Both end in null.
            val objectInstance = klass.kotlin.objectInstance as PP3CLibraryIF
            // The library is initialized before the version check in the caller, so a mismatched
            // library has already received mSdkContext when its reference is dropped.
            objectInstance.initLibrary(mSdkContext)
            objectInstance
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Library Permission Request.
     *
     * @param permitList Permission request state list.
     */
    fun addLibraryPermissionsIfNeeded(permitList: ArrayList<String>) {
        // Any exception from the Bluetooth request skips the push permission request as well.
        try {
            // Request Bluetooth permissions.
            if (mSdkContext.permissionPrefsAccessor.getBoolean("isRequestBluetoothPermit", true)) {
                mBeaconLibraryIF?.requestLibraryPermissionDialog(permitList)
            }

            // Requesting notification permissions from push notifications.
            if (mSdkContext.permissionPrefsAccessor.getBoolean("isRequestPushPermit", true)) {
                mNoticeLibraryIF?.requestLibraryPermissionDialog(permitList)
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Event notification.
     * Conduct asynchronous processing.
     * @param intent Notification content.
     */
    fun onIntentReceive(intent: Intent) {
        Objects.toString(intent)
        when (intent.action) {
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.MY_PACKAGE_REPLACED",
            "android.intent.action.TIME_SET" -> {
                mSdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "イベント受信 action:${intent.action}, intent:$intent",
                    null
                )
                updateSDKState(false)
            }
            "jp.pp.android.location.changed" -> {
                // Thread and handler generation.
                if (mSdkEventHandler == null) {
                    mSdkEventThread = HandlerThread(SDK_EVENT_THREAD_NAME)
                    mSdkEventThread?.start()
                    mSdkEventHandler = Handler(mSdkEventThread!!.looper)
                }
                Objects.toString(mSdkEventThread)
                // The intent is processed on the event thread, not on the caller's thread.
                mSdkEventHandler?.post {
                    try {
                        // Update position information.
                        // Location information pull/decision.
                        mSdkContext.locationUpdater.updateLocation(intent)
                    } catch (e: Exception) {
                        e.message
                    }
                }
            }
        }
    }

    // endregion

    // region: Update

    /**
     * Update function state.
     *
     * @param syncFlag Whether to wait until the queued update processing has run.
     */
    fun updateSDKState(syncFlag: Boolean) {
        // Each call starts a new thread; the index keeps names distinct, e.g. the third call is
        // "PPSDK3C:SdkController:3".
        threadIndex++
        val thread = HandlerThread(SDK_CONTROLLER_THREAD_NAME + ":$threadIndex")
        thread.start()
        val handler = Handler(thread.looper)
        thread.toString()

        // Update SDK main function.
        mSdkContext.debugLogGenerator.updateState(thread)
        mSdkContext.noticeManager.updateState(thread)
        mSdkContext.locationService.updateState(thread)
        mSdkContext.sensorManager.updateState(thread)
        mSdkContext.userLogger.updateState(thread)
        mSdkContext.wifiLogger.updateState(thread)
        mSdkContext.locationUpdater.updateState(thread)
        mSdkContext.stateObserver.updateState(thread)

        // Update each library.
        mDebugLibraryIF?.updateState(thread)
        mNoticeLibraryIF?.updateState(thread)
        mAdidLibraryIF?.updateState(thread)
        mGeoLibraryIF?.updateState(thread)
        mBeaconLibraryIF?.updateState(thread)

        // Update processing.
        mSdkContext.sdkStateUpdater.updateState(thread)

        // Process within the handler.
        handler.post {
            try {
                // Inherited data is consumed once: each list is nulled after use, so later updates
                // skip it.
                inheritLocationData()
                inheritWiFiData()

                // Activity log recording processing.
                val isWork = synchronized(this) {
                    mWork.also { mWork = getCurrentSDKState() }
                }
                // User logging and the notice refresh run only when the work state actually
                // changes, not on every update.
                if (isWork != mWork) {
                    // User Log Recording.
                    mSdkContext.userLogger.generateUserLog()

                    // Simple notification.
                    mSdkContext.noticeManager.refresh(false)
                }
            } catch (e: Exception) {
                e.message
            }
        }

        // Wait for processing.
        if (syncFlag) {
            // The latch task is posted after the state task on the same looper, so countDown runs
            // only after that task has finished.
            val completionSignal = CountDownLatch(1)
            handler.post{
                try {
                    Objects.toString(Thread.currentThread())
                    completionSignal.countDown()
                } catch (e: Exception) {
                    e.message
                }
            }
            Objects.toString(Thread.currentThread())
            // This blocks the caller until the queued update has run. The remote-config callback
            // uses this synchronous path.
            completionSignal.await()
        }
    }

    // endregion

    companion object {

        // region: Property

        @Volatile
        internal var instance: PP3CSDKController? = null
        internal val syncObj: Any = Any()
        internal val syncAppAuthObj: Any = Any()
        internal val syncResourceInfoObj: Any = Any()

        private const val SDK_CONTROLLER_THREAD_NAME = "PPSDK3C:SdkController"
        private const val SDK_EVENT_THREAD_NAME = "PPSDK3C:SdkEvent"

        private const val REMOTE_CONFIG_CALLBACK_ID = "PPSDK3C:RemoteConfigCallback"
        private const val DEBUG_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.debug.l2.PP3DDebugController"
        private const val NOTICE_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeLibrary"
        private const val GEO_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.geo.l2.PP3GGeoLibrary"
        private const val ADID_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.adid.PP3AAdidLibrary"
        private const val BEACON_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.beacon.l2.PP3BBeaconLibrary"

        // endregion

        /**
         * The application's controller, created on the first call (one per application).
         */
        internal fun getInstance(context: Context): PP3CSDKController {
            val appContext = context.applicationContext
            instance?.takeIf { it.mSdkContext.applicationContext === appContext }?.let { return it }
            synchronized(syncObj) {
                instance?.takeIf { it.mSdkContext.applicationContext === appContext }?.let { return it }
                return PP3CSDKController(appContext).also { instance = it }
            }
        }

        /**
         * The update time of the resource info file ("update_time").
         */
        internal fun parseResourceUpdateTime(updateInfo: String, sdkContext: PP3CSDKContextIF): Long {
            return JSONObject(updateInfo).getLong("update_time")
        }

        /**
         * Applies the app auth API's data (SDK status, resource update times) and records the time of
         * this auth.
         */
        internal fun applyAppAuthData(authData: String, sdkContext: PP3CSDKContextIF) {
            synchronized(syncAppAuthObj) {
                (sdkContext.appSettingAccessor as AppSettingAccessor).applyAppAuthData(JSONObject(authData))
                sdkContext.sharePreferenceAccessor.putLong("app_auth_last_time", System.currentTimeMillis())
            }
        }
    }
}
