/*
 * Exercises the notice library over the same local server, with extra files for notices and geo
 * areas copied over the base data. setUp starts the SDK for every test, and startSdk waits for the
 * beacon callbacks, then for the notice sync to record its update time and release
 * NoticeResourceManager.lock. Helpers drive the library from outside: push hands FCM messages to
 * the messaging service and detect raises a geo-triggered notice event, both through offMain,
 * which runs them on another thread while the main looper keeps idling so ordered broadcasts can
 * complete. Results are read from the notification shadow, notice log rows, notice event counts
 * and geo tables. Two Robolectric shadows keep the proximity alerts and job work that Robolectric
 * would otherwise drop, for the geo test.
 */
package jp.co.evvetro.ppsdk.notice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.EventType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.NoticeDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.TriggerEventType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.TriggerKind
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.core.l2.SdkContext
import jp.co.evvetro.ppsdk.core.l2.s3resourcemanager.S3ResourceManager
import jp.co.evvetro.ppsdk.core.logsendmanager.LogSendManager
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoService
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDbHelper
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.l2.NoticeContext
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController
import jp.co.evvetro.ppsdk.notice.noticeresource.NoticeResourceManager
import jp.co.evvetro.ppsdk.notice.notification.PP3NNoticeOpenReceiver
import jp.co.evvetro.ppsdk.notice.support.fcm.PP3NFirebaseMessagingService
import jp.co.evvetro.ppsdk.server.PPSDKServer
import jp.co.welsalor.tapps.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowLocationManager

@RunWith(RobolectricTestRunner::class)
class NoticeLibraryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var app: Application
    private lateinit var data: File
    private lateinit var server: PPSDKServer
    private lateinit var sdk: SdkContext

    /**
     * The bucket's directory under the server data; tests rewrite its notice and geo index files.
     */
    private val bucket = "resources/ppsdk3-s3/ef3d6cbad01d53fe38d0d34ae8cd6d92a891ca763f83054443503ecb60b886d2"

    @Before
    fun setUp() {
        // The alerts map lives in a companion object, so it must be emptied before each test.
        ProximityAlerts.alerts.clear()
        app = RuntimeEnvironment.getApplication()
        data = tmp.newFolder("server")
        File(javaClass.getResource("/ppsdk/server/app.json")!!.toURI()).parentFile!!.copyRecursively(data, true)
        // The notice and geo files of the bucket, and resource update times that name them.
        File(javaClass.getResource("/ppsdk/notice/auth.json")!!.toURI()).parentFile!!.copyRecursively(data, true)
        server = PPSDKServer(data)
        server.start()
        System.setProperty("ppsdk.server", server.url)
        System.setProperty("ppsdk.app_auth_key", "test-app-auth-key")
        sdk = startSdk()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("ppsdk.server")
        System.clearProperty("ppsdk.app_auth_key")
    }

    /**
     * Starts the SDK as GAManager.onCreate does (the app's own start ran before the server was
     * set) and waits for its first resource sync: the beacon callbacks run after the notice and
     * geo ones.
     */
    private fun startSdk(): SdkContext {
        PPSDKManager.instance = null
        PP3CSDKController.instance = null
        S3ResourceManager.enabled = false
        S3ResourceManager.remoteConfigCallbacks.clear()
        S3ResourceManager.noticeCallbacks.clear()
        S3ResourceManager.geoCallbacks.clear()
        S3ResourceManager.beaconCallbacks.clear()
        LogSendManager.sdkWorking = false
        LogSendManager.beforeLogSendCallbacks.clear()
        // The notice state flag is static as well and is reset with the core SDK's flags.
        NoticeResourceManager.noticeStateEnabled = false
        val synced = CountDownLatch(1)
        S3ResourceManager.beaconCallbacks["test"] = { synced.countDown() }
        PPSDKManager.init(app)
        assertTrue(synced.await(30, TimeUnit.SECONDS))
        val sdkContext = PPSDKManager.sharedManager(app).controller.mSdkContext
        // The notice sync may still run on the SDK's thread (the work state's refresh): it is
        // done once it recorded the update time it synced.
        val deadline = System.currentTimeMillis() + 30_000
        // The loop ends when the last synced notice time equals the update time the auth reported,
        // or fails after 30 s.
        while (sdkContext.sharePreferenceAccessor.getLong("notice_update_last_time", 0) !=
            sdkContext.appSettingAccessor.noticeResourceUpdateTime
        ) {
            assertTrue("notice sync", System.currentTimeMillis() < deadline)
            synced.await(10, TimeUnit.MILLISECONDS)
        }
        // An empty synchronized block waits until any notice sync still holding the lock has
        // finished.
        synchronized(NoticeResourceManager.lock) {}
        return sdkContext
    }

    /**
     * Re-read on every access, so the current controller's context is always used.
     */
    private val notice: NoticeContext get() = PP3NNoticeController.getInstance().noticeContext!!

    /** Runs what blocks on the app's answer (an ordered broadcast) off the main thread, as FCM and the SDK do. */
    private fun offMain(block: () -> Unit) {
        val done = CountDownLatch(1)
        var error: Throwable? = null
        // The block runs on its own thread because it waits on an ordered broadcast that can only
        // be delivered by the main looper.
        Thread {
            try {
                block()
            } catch (t: Throwable) {
                error = t
            } finally {
                done.countDown()
            }
        }.start()
        val deadline = System.currentTimeMillis() + 30_000
        // Idles the main looper every 10 ms until the block finishes; without this the broadcast
        // would never be delivered and the block would hang.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < deadline)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // A failure on the worker thread is rethrown here so it fails the test; the latch makes
        // the worker's write to error visible.
        error?.let { throw it }
    }

    private fun push(vararg data: Pair<String, String>) {
        // A new service instance per push; the message carries only data fields, as server pushes
        // do.
        val service = Robolectric.buildService(PP3NFirebaseMessagingService::class.java).create().get()
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()
        offMain { service.onMessageReceived(message) }
    }

    private fun detect(noticeId: Int, tagId: Int = 7) {
        val relay = PP3CLibraryRelayDataEntity()
        // A geo enter trigger for area 11 and tag 7 by default, the ids the geo data links to
        // notice 201.
        relay.noticeDataEntity = NoticeDataEntity(noticeId, TriggerKind.geo, 11, tagId, TriggerEventType.enter)
        offMain { sdk.detectNoticeManager.triggerEvent(EventType.notice, relay) }
    }

    private fun notification(noticeId: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(noticeId + 777777)

    private fun noticeLogs(action: String) = sdk.logDBAccessor.getLogList(null, null, 1000)!!
        .filter { it.logType == "notice" }.map { JSONObject(it.log) }.filter { it.getString("action") == action }

    /**
     * The block messages of one notice in stored order; an empty list means nothing blocked it.
     */
    private fun blockMessages(noticeId: Int) =
        noticeLogs("block").filter { it.getJSONObject("notice").getInt("id") == noticeId }.map { it.getString("message") }

    /**
     * Writes the notice straight into the DB, stamping the id into its JSON, so no sync is needed
     * to add it.
     */
    private fun store(id: Int, json: String) {
        notice.noticeDBAccessor.registerNoticeData(PP3NNoticeDBEntity().apply {
            noticeID = id
            noticeData = JSONObject(json).put("id", id).toString()
            noticeS3FilePath = "local/$id.json.gz"
            lastUpdateTime = "0"
        })
    }

    /**
     * Keeps only the listed entries in index1.json, so every other notice file looks removed from
     * the bucket.
     */
    private fun setIndex(vararg rpaths: String) {
        val index = File(data, "$bucket/notice/list/index1.json")
        val json = JSONObject(index.readText())
        val files = json.getJSONArray("files")
        val kept = (0 until files.length()).map { files.getJSONObject(it) }.filter { it.getString("rpath") in rpaths }
        index.writeText(json.put("files", org.json.JSONArray(kept)).toString())
    }

    /** What the app auth API reports when the notice files changed. */
    private fun noticeResourcesUpdatedAt(time: Long) {
        // commit writes synchronously, so the next task round sees the new update time.
        app.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.appSetting", Context.MODE_PRIVATE).edit()
            .putLong("notice_resource_update_time", time).commit()
    }

    private fun geoRows(sql: String): List<String> {
        val helper = GeoDbHelper.getInstance(app)!!
        val rows = ArrayList<String>()
        // Reads under the helper's class lock and closes the helper afterwards; each row's columns
        // are joined with "|" and nulls show as "null".
        synchronized(GeoDbHelper) {
            helper.readableDatabase.rawQuery(sql, null).use { c ->
                while (c.moveToNext()) rows.add((0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" })
            }
            helper.close()
        }
        return rows
    }

    /**
     * Drains every started activity; tests call it once before acting to discard earlier starts.
     */
    private fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun noticeSyncStoresTheBucketsNoticesAndAppFrequencyDropsRemovedFilesAndKeepsItsInterval() {
        for (id in listOf(101, 102, 201)) assertNotNull(notice.noticeDBAccessor.getNoticeDataByNoticeID(id))
        val stored = notice.noticeDBAccessor.getNoticeDataByNoticeID(101)!!
        assertEquals("Sale today", JSONObject(stored.noticeData).getString("title"))
        // The stored path is the bucket path without its "resources/" prefix plus the object file.
        assertEquals("ppsdk3-s3/ef3d6cbad01d53fe38d0d34ae8cd6d92a891ca763f83054443503ecb60b886d2/notice/object/101.json.gz", stored.noticeS3FilePath)
        assertEquals("1700000000001", stored.lastUpdateTime)
        // A count of 5 is the app-wide limit that eachCheckBlocksANoticeThatFailsIt later reaches.
        assertEquals(5, (notice.appFrequencyAccessor.appFrequency as JSONObject).getInt("count"))
        assertEquals(1700000000009L, notice.appFrequencyAccessor.appFrequencyTime)
        // Notice 102 has conditions, so the user info was fetched and stored.
        assertEquals(listOf("gold", "tokyo"), notice.noticeUserInfoAccessor.userInfo!!.memberGroupId)
        assertEquals(1700000000200L, sdk.sharePreferenceAccessor.getLong("notice_update_last_time", 0))

        // 102 leaves the bucket: the periodic task's next round deletes it.
        setIndex("101.json.gz", "201.json.gz", "appfrequency.json.gz")
        // Only a newer update time makes the periodic task sync again.
        noticeResourcesUpdatedAt(1700000000500)
        sdk.taskManager.runTasks()
        assertNull(notice.noticeDBAccessor.getNoticeDataByNoticeID(102))
        assertNotNull(notice.noticeDBAccessor.getNoticeDataByNoticeID(101))
        assertEquals(1700000000500L, sdk.sharePreferenceAccessor.getLong("notice_update_last_time", 0))

        // Within its interval (a day by default) the task leaves a newer change for later.
        setIndex("101.json.gz", "appfrequency.json.gz")
        noticeResourcesUpdatedAt(1700000000600)
        sdk.taskManager.runTasks()
        // The second change arrived inside the interval, so 201 is still stored.
        assertNotNull(notice.noticeDBAccessor.getNoticeDataByNoticeID(201))
    }

    @Test
    fun noticeSyncKeepsUnchangedNoticesPastTheDbsFirstPageAndFailsOnAMalformedGeoFile() {
        // 1001 more stored notices that the bucket lists unchanged: the DB is read 1000 rows a page.
        val index = File(data, "$bucket/notice/list/index1.json")
        val json = JSONObject(index.readText())
        val prefix = json.getString("prefix")
        val files = json.getJSONArray("files")
        // 1001 extra rows plus the synced ones exceed a 1000-row page, so unchanged rows on the
        // second page must also be kept.
        for (id in 1000..2000) {
            files.put(JSONObject().put("rpath", "$id.json.gz").put("last_modified", "5"))
            notice.noticeDBAccessor.registerNoticeData(PP3NNoticeDBEntity().apply {
                noticeID = id
                noticeData = """{"id": $id}"""
                noticeS3FilePath = "$prefix$id.json.gz"
                lastUpdateTime = "5"
            })
        }
        // The appended entries are re-sorted with the others by full path before the index is
        // written back.
        val sorted = (0 until files.length()).map { files.getJSONObject(it) }.sortedBy { prefix + it.getString("rpath") }
        index.writeText(json.put("files", org.json.JSONArray(sorted)).toString())
        noticeResourcesUpdatedAt(1700000000500)
        sdk.taskManager.runTasks()
        assertEquals(1700000000500L, sdk.sharePreferenceAccessor.getLong("notice_update_last_time", 0))
        // 101 and 1000 come early in path order and 1500 and 2000 late, covering both pages.
        for (id in listOf(101, 1000, 1500, 2000)) assertNotNull("notice $id", notice.noticeDBAccessor.getNoticeDataByNoticeID(id))

        // A geo file that does not parse is not stored: the update fails, to be tried again.
        File(data, "$bucket/geo/object/533946.json").writeText("""{"geoareas": [""")
        val geoList = File(data, "$bucket/geo/list/index1.json")
        // Adds the broken file to the geo list by rewriting the list's closing "}]}".
        geoList.writeText(geoList.readText().replace("}]}", """}, {"rpath": "533946.json.gz", "last_modified": "1700000000006"}]}"""))
        // false means the geo update failed, so the broken area is not stored and the file is
        // tried again later.
        assertFalse(PP3GGeoController.getInstance().updateGeoResource())
    }

    @Test
    fun remotePushBecomesANotificationUnlessTheAppTakesIt() {
        push(
            "request_type" to "serverPush", "pp2_asns_notice_id" to "301",
            "title" to "Flash sale", "message" to "Until noon", "url" to "https://shop.example/flash"
        )
        val shown = notification(301)!!
        assertEquals("Flash sale", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Until noon", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("jp.evvetro.ppsdk3.android.notice.ChannelId", shown.channelId)
        val imp = noticeLogs("imp").single()
        assertEquals(301, imp.getJSONObject("notice").getInt("id"))
        // A server push is logged with the trigger kind "time".
        assertEquals("time", imp.getJSONObject("trigger").getString("kind"))

        // The app answers the ordered broadcast with RESULT_OK: it shows the notice itself.
        var asked: Intent? = null
        val appReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                asked = intent
                // RESULT_OK on the ordered broadcast tells the library the app shows the notice
                // itself.
                resultCode = Activity.RESULT_OK
            }
        }
        app.registerReceiver(appReceiver, IntentFilter("jp.evvetro.ppsdk3.android.notice.message"), Context.RECEIVER_NOT_EXPORTED)
        push("request_type" to "serverPush", "pp2_asns_notice_id" to "302", "title" to "Mine", "message" to "m", "url" to "")
        assertEquals("onNotificationWillPush", asked!!.getStringExtra("messageType"))
        assertEquals("302", asked!!.getStringExtra("notification_id"))
        assertNull(notification(302))
        // The app taking the push is logged as a block with the app-return message, and no
        // notification is posted.
        assertEquals(listOf("アプリ戻り値FALSE"), blockMessages(302))
        app.unregisterReceiver(appReceiver)

        // A new token from FCM is fetched and kept as the device token: FCM gives none without Google Play services.
        sdk.userDataAccessor.deviceToken = null
        val service = Robolectric.buildService(PP3NFirebaseMessagingService::class.java).create().get()
        offMain { service.onNewToken("new-token") }
        assertEquals("device_token_error", sdk.userDataAccessor.deviceToken)

        // Without notification permission nothing is shown.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With notifications disabled the push is blocked with the permission message instead of
        // being shown.
        push("request_type" to "serverPush", "pp2_asns_notice_id" to "303", "title" to "t", "message" to "m", "url" to "")
        assertNull(notification(303))
        assertEquals(listOf("通知設定OFF/通知権限拒否"), blockMessages(303))
    }

    @Test
    fun aTapReachesTheControllerFromTheActivityTheReceiverAndTheService() {
        detect(101)
        // The content intent is an activity intent carrying ACTION_NOTICE_CLICK.
        val tap = shadowOf(notification(101)!!.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(PP3NNoticeController.ACTION_NOTICE_CLICK, tap.savedIntent.action)
        startedActivities()

        // From Android 12 the tap opens the app's activity with the action.
        Robolectric.buildActivity(SplashActivity::class.java, tap.savedIntent).setup()
        assertEquals(1, notice.noticeEventDBAccessor.countNoticeEvent(101, "tap", null))
        assertTrue(startedActivities().any { it.action == Intent.ACTION_VIEW && it.dataString == "https://shop.example/sale" })
        assertEquals(101, noticeLogs("tap").single().getJSONObject("notice").getInt("id"))

        // Below Android 12 the tap is a broadcast to PP3NNoticeOpenReceiver; one of another SDK is passed over.
        app.sendBroadcast(Intent(tap.savedIntent).setAction(null).setClass(app, PP3NNoticeOpenReceiver::class.java))
        // This broadcast lacks the tap intent's extras and is not counted, so the count rises from
        // 1 to 2, not 3.
        app.sendBroadcast(Intent(app, PP3NNoticeOpenReceiver::class.java).putExtra("notification_id", "101"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, notice.noticeEventDBAccessor.countNoticeEvent(101, "tap", null))

        // The notice service's tap kind: a notice without a URL opens the app.
        val service = Robolectric.buildService(PP3NNoticeService::class.java).create().get()
        // onHandleWork is protected, so it is called through reflection.
        val onHandleWork = PP3NNoticeService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        onHandleWork.isAccessible = true
        startedActivities()
        // Notice 102 has no URL, so the tap opens the app's launch activity.
        onHandleWork.invoke(service, Intent().putExtra("noticeServiceProcKind", "doNoticeTap").putExtra("notification_id", "102"))
        assertEquals(1, notice.noticeEventDBAccessor.countNoticeEvent(102, "tap", null))
        assertEquals(SplashActivity::class.java.name, startedActivities().single().component!!.className)
    }

    @Test
    fun eachCheckBlocksANoticeThatFailsIt() {
        // The user's segments, age 30 and area osaka, against which the segment conditions are
        // matched.
        app.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.userData", Context.MODE_PRIVATE).edit()
            .putString("segments", JSONObject().put("age", "30").put("area", "osaka").toString()).commit()
        val window = """"type": "notification_bar", "title": "t", "message": "m", "url": "", "publish_start": "2020-01-01 00:00:00""""
        val open = """$window, "publish_end": "2099-12-31 23:59:59""""
        // A notice's own frequency: once an hour.
        store(521, """{$open, "frequency": {"count": 1, "term": 3600}}""")
        detect(521)
        detect(521)
        assertEquals(listOf("通知フリークエンシー制限"), blockMessages(521))
        assertEquals(1, notice.noticeEventDBAccessor.countNoticeEvent(521, "imp", null))

        // Each key pairs an id with its JSON, and the value is the expected block message; null
        // means the notice is shown, for example 512 passes because OR needs only area osaka,
        // while 502's AND also needs area tokyo.
        val cases = mapOf(
            501 to """{$window, "publish_end": "2021-01-01 00:00:00"}""" to "通知掲載期間外",
            502 to """{$open, "conditions": {"segments": [{"andor": "AND", "sk_age": ["30"], "sk_area": ["tokyo"]}]}}""" to "セグメント条件不一致",
            503 to """{$open, "conditions": {"segments": [{"andor": "OR", "sk_age": ["20"], "sk_area": ["tokyo"]}]}}""" to "セグメント条件不一致",
            504 to """{$open, "conditions": {"poi": [{"geoareatag_id": "tag-home", "POI": ["WORK", "OTHER"]}]}}""" to "POI条件不一致",
            505 to """{$open, "conditions": {"group": [["gold", "silver"], ["platinum"]]}}""" to "グループ条件不一致",
            511 to """{$open, "conditions": {"segments": [{"andor": "AND", "sk_age": ["20", "30"], "sk_area": ["osaka"]}, {"andor": "OR", "sk_area": ["x"]}]}}""" to null,
            512 to """{$open, "conditions": {"segments": [{"andor": "OR", "sk_age": ["20"], "sk_area": ["osaka"]}]}}""" to null,
            513 to """{$open, "conditions": {"poi": [{"geoareatag_id": "tag-x", "POI": ["HOME"]}, {"geoareatag_id": "tag-work", "POI": ["WORK"]}]}}""" to null,
            514 to """{$open, "conditions": {"group": [["gold", "silver"], ["tokyo", "gold"]]}}""" to null
        )
        for ((case, expected) in cases) {
            val (id, json) = case
            store(id, json)
            detect(id)
            assertEquals("notice $id", listOfNotNull(expected), blockMessages(id))
            // A notification is posted exactly when no block is expected.
            assertEquals("notice $id", expected == null, notification(id) != null)
        }

        // The app frequency (5 a day, from the bucket) counts the impressions of every notice: 5 so far
        // (521 once, 511 to 514).
        store(522, "{$open}")
        // 521 once plus 511 to 514 makes five impressions, the app limit of 5, so 522 is blocked.
        detect(522)
        assertEquals(listOf("APPフリークエンシー制限"), blockMessages(522))
        assertNull(notification(522))
    }

    /** The platform's proximity alerts, which Robolectric does not keep: the area each registered intent is for. */
    @Implements(LocationManager::class)
    class ProximityAlerts : ShadowLocationManager() {
        @Implementation
        protected fun addProximityAlert(latitude: Double, longitude: Double, radius: Float, expiration: Long, intent: PendingIntent) {
            alerts[intent] = "$latitude|$longitude|$radius"
        }

        @Implementation
        protected fun removeProximityAlert(intent: PendingIntent) {
            alerts.remove(intent)
        }

        companion object {
            /**
             * Static, so setUp clears it before every test.
             */
            val alerts = LinkedHashMap<PendingIntent, String>()
        }
    }

    /** The job scheduler, keeping the work enqueued for each job (Robolectric drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class EnqueuedWork : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
            // Records the job and its work intent, then still delegates to the shadow's own
            // enqueue.
            works.add(job to work.intent)
            return super.enqueue(job, work)
        }

        companion object {
            val works = ArrayList<Pair<JobInfo, Intent>>()
        }
    }

    /**
     * Both shadows apply only to this test.
     */
    @Config(shadows = [ProximityAlerts::class, EnqueuedWork::class])
    @Test
    fun geoFilesAreWrittenGeoEventsKeepTheStateAndAnInsidePushShowsTheAreasNotice() {
        // The sync wrote the bucket's geo file into the geo tables.
        assertEquals(listOf("11", "12"), geoRows("SELECT geo_id FROM geo_data ORDER BY geo_id"))
        assertEquals(listOf("7|station", "8|park"), geoRows("SELECT geo_tag_id, geo_tag_name FROM geo_tag_data ORDER BY geo_tag_id"))
        assertEquals(listOf("11|7", "12|7", "12|8"), geoRows("SELECT geo_id, geo_tag_id FROM geo_tag_data_and_geo_data ORDER BY geo_id, geo_tag_id"))
        // Tag 7 is linked to notice 201 both on enter and on inside, the latter with inside push
        // id 9001.
        assertEquals(
            listOf("7|201|enter|null", "7|201|inside|9001"),
            geoRows("SELECT geo_tag_id, notice_id, event, inside_push_id FROM geo_tag_data_and_notice_data ORDER BY event")
        )
        assertEquals(listOf("533945|1700000000005"), geoRows("SELECT geo_mesh, last_update_time FROM geo_s3file_path"))
        assertEquals(listOf("11", "12"), geoRows("SELECT geo_id FROM geo_data_and_s3file ORDER BY geo_id"))
        assertEquals(1700000000300L, sdk.sharePreferenceAccessor.getLong("geo_update_last_time", 0))

        // With the location permission, the SDK's next update registers the stored areas with the platform.
        assertTrue(ProximityAlerts.alerts.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = PPSDKManager.sharedManager(app).controller
        // Forcing a state update with the permission granted registers one proximity alert per
        // stored area.
        controller.updateSDKState(true)
        // Sorted because the map keeps registration order.
        assertEquals(listOf("35.681|139.767|200.0", "35.69|139.7|300.0"), ProximityAlerts.alerts.values.sorted())

        // The platform's transition broadcast reaches the geo receiver, which enqueues the geo service's work.
        val geoService = Robolectric.buildService(PP3GGeoService::class.java).create().get()
        val onHandleWork = PP3GGeoService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        onHandleWork.isAccessible = true
        fun geoEvent(geoId: Int, entering: Boolean) {
            EnqueuedWork.works.clear()
            // Finds the alert registered for the area by its geo id extra and fires it as the
            // platform would.
            val alert = ProximityAlerts.alerts.keys.single { shadowOf(it).savedIntent.getIntExtra(PP3GGeoController.EXTRA_GEO_ID, -1) == geoId }
            alert.send(app, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering))
            shadowOf(Looper.getMainLooper()).idle()
            // Exactly one work item must have been enqueued, as job 2001 for the geo service, and
            // it is then run off the main thread.
            val (job, work) = EnqueuedWork.works.single()
            assertEquals(2001, job.id)
            assertEquals(PP3GGeoService::class.java.name, job.service.className)
            offMain { onHandleWork.invoke(geoService, work) }
        }

        // Entering area 11 (tag 7) sets its state and shows the tag's "enter" notice.
        geoEvent(11, true)
        assertEquals(listOf("11|in"), geoRows("SELECT geo_id, geo_state FROM geo_state"))
        val entered = shadowOf(notification(201)!!.contentIntent).savedIntent
        assertEquals("geo", entered.getStringExtra("trigger_kind"))
        assertEquals(7, entered.getIntExtra("trigger_tag_id", -1))
        assertEquals("enter", entered.getStringExtra("trigger_event"))

        // An inside push for the area's tag: shown again while the user is in the area, through the geo trigger check.
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Clearing first ensures that the later lookup only sees the push's own showing.
        manager.cancelAll()
        push("request_type" to "insidePush", "pp2_asns_inside_push_id" to "9001")
        // Its tap carries this showing's trigger, not the first one's.
        assertEquals("stay", shadowOf(notification(201)!!.contentIntent).savedIntent.getStringExtra("trigger_event"))
        // Two impressions, one from the enter event and one from the inside push.
        assertEquals(listOf("enter", "stay"), noticeLogs("imp").map { it.getJSONObject("trigger").getString("event") }.sorted())

        // After leaving, the push shows nothing.
        geoEvent(11, false)
        assertEquals(listOf("11|out"), geoRows("SELECT geo_id, geo_state FROM geo_state"))
        manager.cancelAll()
        push("request_type" to "insidePush", "pp2_asns_inside_push_id" to "9001")
        assertNull(notification(201))
        // Leaving the area stores a left time.
        assertFalse(geoRows("SELECT geo_left_time FROM geo_state").contains("null"))

        // Without the permission the areas are removed.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission denied, the same state update removes every alert.
        controller.updateSDKState(true)
        assertTrue(ProximityAlerts.alerts.isEmpty())
    }
}
