/*
 * Keeps the geo areas from the resource bucket in the geo DB and turns movement through them into
 * notice triggers. updateGeoResource pulls changed geo files into the DB, and updateGeofences
 * registers the stored areas as platform proximity alerts. PP3GGeoReceiver and PP3GGeoService feed
 * each alert back to onIntentReceive, which updates geo_state and triggers the notices linked to
 * the area's tags. onInsidePush answers inside pushes from the same state. Every DB access runs
 * under the GeoDbHelper lock, and notices are triggered only after that lock is released.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.EventType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.TriggerEventType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.TriggerKind
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3IndexDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.l2.LocationUpdater
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDbHelper
import jp.co.evvetro.ppsdk.geo.storage.db.GeoDataWriter
import jp.co.evvetro.ppsdk.geo.storage.db.GeoRepository
import jp.co.evvetro.ppsdk.geo.storage.db.dao.GeoStateDao
import jp.co.evvetro.ppsdk.geo.storage.db.dao.GeoTagDataAndNoticeDataDao
import jp.co.evvetro.ppsdk.geo.storage.db.dao.TimestampProvider
import org.json.JSONObject

/**
 * The geo library's controller: it keeps the geo areas of the resource bucket in the geo DB,
 * registers them with the platform's proximity alerts, keeps the user's state in each area from the
 * geo events PP3GGeoService receives, and asks the notice library to show the notices linked to an
 * area's tags.
 */
class PP3GGeoController private constructor() {

    /**
     * Null until init runs; every entry point returns early while it is null.
     */
    var mSdkContext: PP3CSDKContextIF? = null
        private set
    private var repository: GeoRepository? = null
    /**
     * True only while the SDK state is WORK, as last seen by updateState; events arriving while it
     * is false are ignored.
     */
    private var geoEnabled = false
    /**
     * The PendingIntents now registered with LocationManager, so that the next updateGeofences can
     * remove and cancel exactly these.
     */
    private val geofences = ArrayList<PendingIntent>()

    /**
     * Registers the resource and inside-push callbacks once per context; calling it again with the
     * same context changes nothing.
     */
    @Synchronized
    internal fun init(sdkContext: PP3CSDKContextIF) {
        if (mSdkContext === sdkContext) return
        mSdkContext = sdkContext
        // Geo work stays off until the next updateState confirms the WORK state.
        geoEnabled = false
        repository = GeoRepository(sdkContext.applicationContext)
        sdkContext.s3ResourceManager.addGeoCallback(GEO_CALLBACK_ID) { updateGeoResource() }
        // An inside push asks whether the user is inside an area of the push's notices.
        sdkContext.detectNoticeManager.setEvent(EventType.geo) { data -> onInsidePush(data) }
    }

    /**
     * Reads the working state, then registers or removes alerts on the SDK thread, not on the
     * caller's thread.
     */
    fun updateState(sdkThread: HandlerThread) {
        geoEnabled = mSdkContext?.ppsdkStateAccessor?.getPPSdkState() == PP3CPPSdkState.WORK
        Handler(sdkThread.looper).post { updateGeofences(false) }
    }

    /**
     * Registers the stored areas (those of a stored geo file) with the platform's proximity alerts,
     * which PP3GGeoReceiver receives, while the library works and the app holds the location
     * permission, and removes them otherwise. Registered areas are registered again only when they
     * changed, as a new registration reports entering an area anew.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun updateGeofences(changed: Boolean) {
        val sdkContext = mSdkContext ?: return
        val context = sdkContext.applicationContext
        val working = geoEnabled && LocationUpdater.hasLocationPermission(context)
        // Nothing to do when the registrations already match the working state and no area
        // changed; for example, working with 3 intents registered and changed false returns here.
        if (working == geofences.isNotEmpty() && !changed) return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Every old alert is removed and its PendingIntent cancelled before anything is
        // registered, so an area never holds two alerts at once.
        for (intent in geofences) {
            locationManager.removeProximityAlert(intent)
            intent.cancel()
        }
        geofences.clear()
        if (!working) return

        // Only areas still linked to a stored geo file are read, so areas of removed files are not
        // registered again.
        val areas = HashMap<Int, String>()
        val helper = GeoDbHelper.getInstance(context) ?: return
        synchronized(GeoDbHelper) {
            try {
                helper.readableDatabase.rawQuery(
                    "SELECT geo_id, geo_data FROM geo_data WHERE geo_id IN (SELECT geo_id FROM geo_data_and_s3file)", null
                ).use {
                    while (it.moveToNext()) areas[it.getInt(0)] = it.getString(1)
                }
            } finally {
                helper.close()
            }
        }
        // A malformed area JSON is logged and skipped, so the remaining areas still get
        // registered.
        for ((geoId, data) in areas) {
            try {
                val area = JSONObject(data)
                // The platform fills in whether the user enters, so the intent must stay mutable
                // (Android 12 and up); the area id is the request code, as extras do not make two
                // PendingIntents distinct.
                val intent = PendingIntent.getBroadcast(
                    context, geoId, Intent(context, PP3GGeoReceiver::class.java).putExtra(EXTRA_GEO_ID, geoId),
                    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                )
                // An expiration of -1 keeps the alert until it is removed.
                locationManager.addProximityAlert(area.getDouble("lat"), area.getDouble("lng"), area.getDouble("radius").toFloat(), -1, intent)
                // Recorded only after addProximityAlert succeeds, so the list matches what is
                // really registered.
                geofences.add(intent)
            } catch (e: Exception) {
                sdkContext.debugLogGenerator.storeErrorLog(e)
            }
        }
    }

    /**
     * A geo event: extra EXTRA_GEO_ID (the area) and EXTRA_GEO_EVENT ("enter", "stay" or "exit").
     * The area's state becomes "in", "inside" or "out", and the notices linked to its tags for
     * that event are triggered.
     */
    fun onIntentReceive(intent: Intent) {
        val sdkContext = mSdkContext ?: return
        // Events that arrive while the library is not working change no state and trigger nothing.
        if (!geoEnabled) return
        val geoId = intent.getIntExtra(EXTRA_GEO_ID, -1)
        // The event name must be exactly one of the TriggerEventType names; any other name, or a
        // missing area id of -1, drops the event.
        val event = intent.getStringExtra(EXTRA_GEO_EVENT)
            ?.let { name -> TriggerEventType.values().firstOrNull { it.name == name } }
        if (geoId < 0 || event == null) return

        val helper = GeoDbHelper.getInstance(sdkContext.applicationContext) ?: return
        val links = synchronized(GeoDbHelper) {
            try {
                val db = helper.writableDatabase
                val dao = GeoStateDao(db)
                val now = TimestampProvider.getTimestamp()
                // Only the first state row of the area is used.
                val stored = dao.loadByGeoIds(arrayListOf(geoId))?.firstOrNull()
                // An area with no stored row gets a new one with its registration time set to now.
                val state = stored ?: PP3GGeoStateDBEntity().apply {
                    geoID = geoId
                    geoRegistTime = now
                }
                when (event) {
                    TriggerEventType.enter -> { state.geoState = "in"; state.geoAtTime = now }
                    TriggerEventType.stay -> { state.geoState = "inside"; state.geoInsideTime = now }
                    TriggerEventType.exit -> { state.geoState = "out"; state.geoLeftTime = now }
                }
                // Writes the new state and loads the linked notices in the same locked section, so
                // both see one DB state.
                if (stored == null) dao.insert(state) else dao.update(state)
                GeoTagDataAndNoticeDataDao(db).loadByGeoIdAndEvent(geoId, event.name)
            } finally {
                helper.close()
            }
        }
        // Notices are triggered outside the lock, so the notice library never waits on the geo DB.
        for (link in links) {
            triggerNotice(sdkContext, link.noticeID, geoId, link.geoTagID, event)
        }
    }

    /**
     * Finds, for each tag that the push's id names, an area of that tag where the user is "in" or
     * "inside", and triggers the linked notice as a stay event for that area.
     */
    private fun onInsidePush(data: PP3CLibraryRelayDataEntity) {
        val sdkContext = mSdkContext ?: return
        val insidePushId = data.detectDataEntity?.insidePushId ?: return
        val helper = GeoDbHelper.getInstance(sdkContext.applicationContext) ?: return
        val targets = ArrayList<Triple<Int, Int, Int>>()
        synchronized(GeoDbHelper) {
            try {
                val db = helper.readableDatabase
                for (link in GeoTagDataAndNoticeDataDao(db).loadByInsidePushId(insidePushId)) {
                    val inside = GeoStateDao(db).loadByTagId(link.geoTagID)
                        ?.firstOrNull { it.geoState == "in" || it.geoState == "inside" } ?: continue
                    targets.add(Triple(link.noticeID, inside.geoID, link.geoTagID))
                }
            } finally {
                helper.close()
            }
        }
        for ((noticeId, geoId, tagId) in targets) {
            triggerNotice(sdkContext, noticeId, geoId, tagId, TriggerEventType.stay)
        }
    }

    /**
     * Hands one notice to the notice library as a geo trigger that carries the area, the tag and
     * the event.
     */
    private fun triggerNotice(sdkContext: PP3CSDKContextIF, noticeId: Int, geoId: Int, tagId: Int, event: TriggerEventType) {
        val relay = PP3CLibraryRelayDataEntity()
        relay.noticeDataEntity = PP3CLibraryRelayDataEntity.NoticeDataEntity(noticeId, TriggerKind.geo, geoId, tagId, event)
        sdkContext.detectNoticeManager.triggerEvent(EventType.notice, relay)
    }

    /**
     * Stores the geo files of the bucket's geo list that are new or changed since they were
     * stored; true when all were stored. Success is remembered in pref geo_update_last_time.
     */
    internal fun updateGeoResource(): Boolean {
        val sdkContext = mSdkContext ?: return false
        val repository = repository ?: return false
        // A library that is not working counts as up to date, so the caller does not retry.
        if (!geoEnabled) return true
        // The folder key is the lowercase hex SHA-256 of "android/" plus the package name, 64
        // characters long.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("android/${sdkContext.applicationContext.packageName}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The same query is added to every list and file request; it carries the setting's update
        // time and the user's uuid.
        val query = "?t=${sdkContext.appSettingAccessor.geoResourceUpdateTime}&uuid=${sdkContext.userDataAccessor.uuid}"

        val files = ArrayList<PP3CS3IndexDataEntity>()
        var basePath = ""
        var index = 0
        // Reads index1, index2 and so on while the list reports isTruncated; any page that fails
        // makes the whole update fail.
        do {
            index++
            val list = sdkContext.s3ResourceAccessor.listObjects("ppsdk3-s3/$hash/geo/list/index$index.json.gz$query")
                ?: return false
            basePath = list.prefix
            // Keys that end in "/" are folder entries, not files.
            files.addAll(list.files.filter { !it.s3Key.endsWith("/") })
        } while (list.isTruncated)

        val stored = HashMap<String, String?>()
        val helper = GeoDbHelper.getInstance(sdkContext.applicationContext) ?: return false
        synchronized(GeoDbHelper) {
            try {
                helper.readableDatabase.rawQuery("SELECT geo_s3_file_path, last_update_time FROM geo_s3file_path", null).use {
                    while (it.moveToNext()) stored[it.getString(0)] = it.getString(1)
                }
            } finally {
                helper.close()
            }
        }
        val targets = ArrayList<PP3CS3Obj>()
        for (file in files) {
            val path = basePath + file.s3Key
            // A file is fetched when its full path is not stored or its stored last-modified text
            // differs; for example, a stored "A" against a listed "B" is fetched again.
            if (!stored.containsKey(path) || stored[path] != file.fileLastModified) {
                targets.add(PP3CS3Obj("$path$query", file.fileLastModified))
            }
        }

        var failed = false
        sdkContext.s3ResourceAccessor.getMultiObj(targets) { obj, json ->
            if (json == null) {
                failed = true
                return@getMultiObj
            }
            // The query is stripped off so that the stored path matches the listing's basePath
            // plus key.
            val path = obj.url.substringBefore('?')
            synchronized(GeoDbHelper) {
                // The file's old rows are dropped before its new data is written, under the same
                // lock.
                removeFile(sdkContext, path)
                if (GeoDataWriter(repository, path, json, obj.s3FileLastModified).saveGeoData() != true) failed = true
            }
        }
        // The time is remembered only when every fetched file was saved.
        if (!failed) {
            sdkContext.sharePreferenceAccessor.putLong("geo_update_last_time", sdkContext.appSettingAccessor.geoResourceUpdateTime)
        }
        // Alerts are rebuilt whenever some file was fetched, even if saving it failed.
        if (targets.isNotEmpty()) updateGeofences(true)
        return !failed
    }

    /** Drops a stored geo file's path row and its area links before it is written again. */
    private fun removeFile(sdkContext: PP3CSDKContextIF, path: String) {
        // Called while the caller holds the GeoDbHelper lock.
        val helper = GeoDbHelper.getInstance(sdkContext.applicationContext) ?: return
        try {
            val db = helper.writableDatabase
            // Links go first, because the subquery needs the path row that the next delete
            // removes.
            db.delete(
                "geo_data_and_s3file",
                "geo_s3_file_path_id IN (SELECT geo_s3_file_path_id FROM geo_s3file_path WHERE geo_s3_file_path = ?)",
                arrayOf(path)
            )
            db.delete("geo_s3file_path", "geo_s3_file_path = ?", arrayOf(path))
        } finally {
            helper.close()
        }
    }

    companion object {
        const val EXTRA_GEO_ID = "geo_id"
        const val EXTRA_GEO_EVENT = "geo_event"
        private const val GEO_CALLBACK_ID = "PP3GGeoController_CallBack"

        /**
         * Created eagerly when the companion loads, so getInstance never returns null.
         */
        private val instance = PP3GGeoController()

        @JvmStatic
        fun getInstance(): PP3GGeoController = instance
    }
}
