/*
 * Runs the core SDK end to end under Robolectric against a local PPSDKServer that serves files
 * copied into a per-test temporary folder. setUp copies the server data tree, starts the server
 * and publishes its URL and app auth key as system properties, and tearDown undoes both. restart
 * clears the SDK's static singletons, flags and callback maps so the next init behaves like a new
 * process, while preferences and databases on disk stay. startSdk then blocks until the first
 * resource sync reaches the notice callbacks. The tests drive the task manager and managers
 * directly and check the server's recorded requests, received log bodies and headers, and the
 * local stores.
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.core.l2.SdkContext
import jp.co.evvetro.ppsdk.core.l2.s3resourcemanager.S3ResourceManager
import jp.co.evvetro.ppsdk.core.logsendmanager.LogSendManager
import jp.co.evvetro.ppsdk.core.storage.logdb.dao.LocationDataDao
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDatabase
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDatabase
import jp.co.evvetro.ppsdk.server.PPSDKServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PPSDKManagerTest {
    /**
     * Each test gets its own server data directory, deleted afterwards, so rewriting app.json or
     * auth.json in one test never affects another.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var app: Application
    private lateinit var data: File
    private lateinit var server: PPSDKServer

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        data = tmp.newFolder("server")
        // Finds the data directory through one known resource and copies its whole parent tree
        // with overwrite, so tests edit copies and never the classpath files.
        File(javaClass.getResource("/ppsdk/server/app.json")!!.toURI()).parentFile!!.copyRecursively(data, true)
        server = PPSDKServer(data)
        server.start()
        // These properties must be set before PPSDKManager.init runs, which is why setUp sets them
        // and every test starts the SDK afterwards.
        System.setProperty("ppsdk.server", server.url)
        System.setProperty("ppsdk.app_auth_key", "test-app-auth-key")
    }

    @After
    fun tearDown() {
        // Stopping the server and clearing both properties keeps a later SDK start from reaching
        // this test's server URL.
        server.stop()
        System.clearProperty("ppsdk.server")
        System.clearProperty("ppsdk.app_auth_key")
    }

    /** What a new process starts from: the SDK's static state is gone, its files stay. */
    private fun restart() {
        // Nulling the singletons makes the next init build a new manager and controller; nothing
        // on disk is cleared, so persisted values survive the same way they survive a process
        // restart.
        PPSDKManager.instance = null
        PP3CSDKController.instance = null
        S3ResourceManager.enabled = false
        // These callback maps are static, so without clearing they would still hold latches and
        // lambdas registered by earlier tests.
        S3ResourceManager.remoteConfigCallbacks.clear()
        S3ResourceManager.noticeCallbacks.clear()
        S3ResourceManager.geoCallbacks.clear()
        S3ResourceManager.beaconCallbacks.clear()
        LogSendManager.sdkWorking = false
        LogSendManager.beforeLogSendCallbacks.clear()
    }

    /** Starts the SDK as GAManager.onCreate does and waits for its first resource sync to reach the notice callbacks. */
    private fun startSdk(): SdkContext {
        restart()
        val synced = CountDownLatch(1)
        // Registered before init so the countdown cannot be missed; the notice callbacks firing
        // means auth and remote config were applied in this first sync.
        S3ResourceManager.noticeCallbacks["test"] = { synced.countDown() }
        PPSDKManager.init(app)
        // The 30-second bound turns a sync that never arrives into a failure instead of a hang.
        assertTrue(synced.await(30, TimeUnit.SECONDS))
        return PPSDKManager.sharedManager(app).controller.mSdkContext
    }

    /**
     * Counts recorded request lines that contain the fragment; matching is by substring, so
     * "/resources" also counts notice and other resource fetches.
     */
    private fun requests(part: String) = server.requests.count { it.contains(part) }

    /**
     * Reads up to 1000 rows with no id bounds; the callers only look at the ids their own logs
     * were given.
     */
    private fun logIds(sdkContext: SdkContext) = sdkContext.logDBAccessor.getLogList(null, null, 1000)!!.map { it.id }

    private fun debugLog(message: String) = JSONObject().put("type", "debug").put("message", message).toString()

    /**
     * Formats in UTC with milliseconds, the format these tests write into log_data.created when
     * they backdate rows with raw SQL.
     */
    private fun utc(time: Long): String {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(time))
    }

    @Test
    fun initStartsTheControllerOnceAndThePushMemberIdOutlivesARestart() {
        restart()
        PPSDKManager.init(app)
        val manager = PPSDKManager.sharedManager(app)
        val controller = manager.controller
        // A second init must be a no-op: the same manager comes back, even for the application's
        // base context, and the controller is the static PP3CSDKController instance.
        PPSDKManager.init(app)
        assertSame(manager, PPSDKManager.sharedManager(app.baseContext))
        assertSame(controller, PPSDKManager.sharedManager(app).controller)
        assertSame(controller, PP3CSDKController.instance)

        manager.pushMemberId = "member-42"
        assertEquals("member-42", PPSDKManager.sharedManager(app).pushMemberId)

        // After a simulated restart the controller is new but the member id is still there, so
        // pushMemberId is read from storage that outlives static state.
        restart()
        PPSDKManager.init(app)
        assertNotSame(controller, PPSDKManager.sharedManager(app).controller)
        assertEquals("member-42", PPSDKManager.sharedManager(app).pushMemberId)
    }

    @Test
    fun resourceSyncAppliesAuthAndRemoteConfigAndFetchesNothingBeforeItsInterval() {
        val sdkContext = startSdk()

        assertEquals(1, requests("POST /api/app/auth"))
        assertEquals(1, requests("/remoteconfig/list/index2.json.gz"))
        assertEquals(1, requests("/remoteconfig/object/remoteconfig.json.gz"))
        // 50 and 3600 come from the served remote config; the defaults passed here (100 and 0)
        // would be returned only if the keys were missing.
        assertEquals(50, sdkContext.remoteConfigAccessor.getValue("log.send_log_count", Int::class.java, 100))
        assertEquals(3600, sdkContext.remoteConfigAccessor.getValue("debug.cache_log_lifetime", Int::class.java, 0))
        assertEquals(1700000000200L, sdkContext.appSettingAccessor.noticeResourceUpdateTime)
        assertEquals(PP3CPPSdkState.WORK, sdkContext.ppsdkStateAccessor.ppSdkState)

        // Within the auth interval the task does nothing, and a direct update fetches no auth or config again.
        // (The notice library's own task, in the same round, fetches the notice list.)
        val before = server.requests.size
        // runTasks returns each task's result by name; the resource task reports 1 here even
        // though it fetches nothing.
        assertEquals(1, sdkContext.taskManager.runTasks()["PP3CS3ResourceManager_UpdateS3ResourceTask"])
        // Only requests after the snapshot are counted, and notice paths are excluded because the
        // notice library's own task fetches in the same round.
        assertEquals(0, server.requests.drop(before).count { (it.contains("/resources") && !it.contains("/notice/")) || it.contains("/api/app") })
        // A direct update inside the auth interval returns "0" and leaves the auth and config
        // request counts at one.
        assertEquals("0", sdkContext.s3ResourceManager.doUpdateS3Resource())
        assertEquals(1, requests("POST /api/app/auth"))
        assertEquals(1, requests("/remoteconfig/object/remoteconfig.json.gz"))
    }

    @Test
    fun logsAreSentSignedAndDeletedResentAfterARefusalAndPurgedAfterTheirLifetime() {
        val sdkContext = startSdk()
        // The returned row id is what the later checks look for; false registers a normal log,
        // unlike the immediate logs of the paging test.
        val id = sdkContext.logDBAccessor.registerLog("debug", debugLog("hello"), false)

        // The server no longer knows the key: the upload is refused and the logs stay.
        File(data, "app.json").writeText("""{"app": "jp.co.welsalor.tapps", "app_auth_key": "other-key"}""")
        // One upload is attempted and refused, so nothing reaches receivedLogs and the row is
        // still stored.
        sdkContext.taskManager.runTasks()
        assertEquals(1, requests("POST /api/log"))
        assertTrue(server.receivedLogs.isEmpty())
        assertTrue(id in logIds(sdkContext))

        File(data, "app.json").writeText("""{"app": "jp.co.welsalor.tapps", "app_auth_key": "test-app-auth-key"}""")
        PPSDKManager.sharedManager(app).pushMemberId = "member-42"
        // The notice library fetches the device token on the SDK's thread when it starts working (the
        // app's own SDK, started before the server was set, may have reached the sync first).
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 10 ms for up to 30 s; a fresh latch that never counts down serves as a
        // bounded sleep.
        while (sdkContext.userDataAccessor.deviceToken == null) {
            assertTrue("device token", System.currentTimeMillis() < deadline)
            CountDownLatch(1).await(10, TimeUnit.MILLISECONDS)
        }
        sdkContext.taskManager.runTasks()
        assertEquals(1, server.receivedLogs.size)
        val body = server.receivedLogs[0]
        assertEquals("android", body.getString("os"))
        assertEquals(app.packageName, body.getString("app"))
        assertEquals(sdkContext.userDataAccessor.uuid, body.getString("uuid"))
        val debugLogs = body.getJSONObject("logs").getJSONArray("debug")
        assertTrue((0 until debugLogs.length()).any { debugLogs.getJSONObject(it).getString("message") == "hello" })
        // The user log carries the push member id and the device token the notice library fetched when it
        // started working: FCM gives none without Google Play services.
        val userLogs = body.getJSONObject("logs").getJSONArray("user")
        // The user log with the largest time is the latest one, so older user logs in the same
        // body don't affect the check.
        val userLog = (0 until userLogs.length()).map { userLogs.getJSONObject(it) }.maxBy { it.getLong("time") }
        assertEquals("member-42", userLog.getString("push_member_id"))
        // "device_token_error" is what is stored when token retrieval fails, as it always does
        // here without Google Play services.
        assertEquals("device_token_error", userLog.getString("device_token"))
        val headers = server.receivedLogHeaders[0]
        assertEquals(app.packageName, headers["app-name"])
        assertEquals("and", headers["os"])
        // (The app's own SDK may still store the error log of its token fetch.)
        assertFalse(id in logIds(sdkContext))

        // Within the send interval nothing is sent; rows older than the lifetime (3600 s) are purged.
        val old = sdkContext.logDBAccessor.registerLog("debug", debugLog("old"), false)
        val fresh = sdkContext.logDBAccessor.registerLog("debug", debugLog("fresh"), false)
        // The database is opened directly only to backdate one row; use closes the helper
        // afterwards.
        LogDatabase(app).use {
            it.writableDatabase.execSQL("UPDATE log_data SET created = ? WHERE _id = ?",
                arrayOf(utc(System.currentTimeMillis() - 2 * 3600 * 1000L), old))
        }
        sdkContext.taskManager.runTasks()
        // Still 2, the refused upload and the accepted one, so this third round inside the send
        // interval posted nothing.
        assertEquals(2, requests("POST /api/log"))
        // Filtered to the two ids because other logs, such as the app's own token error, may still
        // be stored.
        assertEquals(listOf(fresh), logIds(sdkContext).filter { it == old || it == fresh })
    }

    @Test
    fun logsArePagedByIdAndSentInBatchesOfTheSendCount() {
        val sdkContext = startSdk()
        val ids = (1..60).map { sdkContext.logDBAccessor.registerLog("debug", debugLog("rt $it"), true) }
        // Stored within one millisecond.
        LogDatabase(app).use {
            // Every row gets the same created time, so paging can only separate rows by id, never
            // by time.
            it.writableDatabase.execSQL("UPDATE log_data SET created = ? WHERE _id >= ?", arrayOf(utc(System.currentTimeMillis()), ids[0]))
        }
        // A page before an id holds only older rows.
        val before = sdkContext.logDBAccessor.getLogList(null, ids[10], 1000)!!.map { it.id }
        // A page that ends before ids[10] must hold only smaller ids and include all ten earlier
        // rows.
        assertTrue(before.toString(), before.all { it < ids[10] } && before.containsAll(ids.take(10)))

        // 60 immediate logs with a send count of 50: no upload holds more than 50.
        sdkContext.logSenderManager.sendRTLogs()
        val sizes = server.receivedLogs.map { body ->
            val logs = body.getJSONObject("logs")
            // Sums the array lengths under every log type key, giving the number of logs in one
            // upload.
            logs.keys().asSequence().sumOf { logs.getJSONArray(it).length() }
        }
        // 60 logs with a send count of 50 need at least two uploads, for example 50 then 10, and
        // none may exceed 50.
        assertTrue(sizes.toString(), sizes.size >= 2 && sizes.all { it <= 50 })
        assertTrue(logIds(sdkContext).none { it in ids })
    }

    @Test
    fun aRemoteConfigThatFailedToDownloadIsFetchedAtTheNextUpdate() {
        val sdkContext = startSdk()
        // With the object file gone, the config download in the next update fails.
        val config = File(data, "resources").walk().first { it.name == "remoteconfig.json" }
        val text = config.readText()
        config.delete()
        val index = File(data, "resources").walk().first { it.name == "index2.json" }
        // Both the index and the auth response now carry the newer time 1700000000700, so the
        // update sees a changed remote config.
        index.writeText(index.readText().replace("1700000000100", "1700000000700"))
        File(data, "auth.json").writeText(File(data, "auth.json").readText().replace("1700000000100", "1700000000700"))
        File(data, "resources-test").walk().first { it.name == "info.json" }.writeText("""{"update_time": 1700000009999}""")
        // Backdating the last auth by four hours puts it past the auth interval, so the next
        // update authenticates again.
        sdkContext.sharePreferenceAccessor.putLong("app_auth_last_time", System.currentTimeMillis() - 4 * 3600 * 1000L)
        sdkContext.s3ResourceManager.doUpdateS3Resource()
        // The new update time is recorded even though the config file could not be downloaded.
        assertEquals(1700000000700L, sdkContext.appSettingAccessor.remoteconfigUpdateTime)

        config.writeText(text.replace("\"send_log_count\": 50", "\"send_log_count\": 60"))
        sdkContext.s3ResourceManager.doUpdateS3Resource()
        // The next update still fetches the config, so the failed download was not treated as
        // done, and 60 replaces 50.
        assertEquals(60, sdkContext.remoteConfigAccessor.getValue("log.send_log_count", Int::class.java, 100))
    }

    @Test
    fun anUncaughtExceptionIsStoredAndSentAsAnErrorLog() {
        val sdkContext = startSdk()
        // The exception is thrown on a plain worker thread, so it reaches the default uncaught
        // exception handler.
        val worker = Thread { throw IllegalStateException("crash in a worker") }
        worker.start()
        worker.join()
        val errorPrefs = app.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.errorLog", Context.MODE_PRIVATE)
        // The handler stores the crash in the errorLog preferences until the next send.
        assertTrue(errorPrefs.getString("errorHandlerLog", null)!!.contains("crash in a worker"))

        sdkContext.taskManager.runTasks()
        val debugLogs = server.receivedLogs.single().getJSONObject("logs").getJSONArray("debug")
        val error = (0 until debugLogs.length()).map { debugLogs.getJSONObject(it) }
            .single { it.getString("message").contains("crash in a worker") }
        assertEquals("error", error.getString("level"))
        assertTrue(error.getString("stack_trace").contains("IllegalStateException"))
        // The stored crash is removed once it has gone out as a debug log with level error and its
        // stack trace.
        assertFalse(errorPrefs.contains("errorHandlerLog"))
    }

    @Test
    fun theSdkStateGatesLogsAndResourceSync() {
        // LOADING: no remote config yet; resource sync keeps trying, debug logs and log sending wait.
        server.setAvailable(false)
        restart()
        PPSDKManager.init(app)
        val controller = PPSDKManager.sharedManager(app).controller
        val sdkContext = controller.mSdkContext
        sdkContext.s3ResourceManager.doUpdateS3Resource()
        assertEquals(PP3CPPSdkState.LOADING, sdkContext.ppsdkStateAccessor.ppSdkState)
        // -1 means no debug log was generated while LOADING.
        assertEquals(-1L, sdkContext.debugLogGenerator.generateDebugLog("error", "not yet", null))
        sdkContext.logDBAccessor.registerLog("debug", debugLog("waiting"), false)
        val results = sdkContext.taskManager.runTasks()
        // The send task still runs and reports 1, but no POST reaches the server.
        assertEquals(1, results["PP3CLogSenderManager_SendLogTask"])
        assertEquals(0, requests("POST /api/log"))

        // WORK once the remote config arrives: with the location permission, the SDK takes the platform's locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        server.setAvailable(true)
        sdkContext.s3ResourceManager.doUpdateS3Resource()
        assertEquals(PP3CPPSdkState.WORK, sdkContext.ppsdkStateAccessor.ppSdkState)
        // Entering WORK with the permission already granted registers exactly one location update
        // request.
        assertEquals(1, shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdatePendingIntents.size)
        assertNotEquals(-1L, sdkContext.debugLogGenerator.generateDebugLog("error", "working", null))

        // STOP: the app auth API reports the app stopped at the next auth, 4 hours on.
        File(data, "auth.json").writeText(File(data, "auth.json").readText().replace("\"work\"", "\"stop\""))
        val info = File(data, "resources-test").walk().first { it.name == "info.json" }
        info.writeText("""{"update_time": 1700000009999}""")
        sdkContext.sharePreferenceAccessor.putLong("app_auth_last_time", System.currentTimeMillis() - 4 * 3600 * 1000L)
        sdkContext.taskManager.runTasks()
        assertEquals(PP3CPPSdkState.STOP, sdkContext.ppsdkStateAccessor.ppSdkState)
        // Applying the state also refuses debug logs, removes the location requests and resets the
        // last auth time to 0.
        controller.updateSDKState(true)
        assertEquals(-1L, sdkContext.debugLogGenerator.generateDebugLog("error", "stopped", null))
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdatePendingIntents.isEmpty())
        assertEquals(0L, sdkContext.sharePreferenceAccessor.getLong("app_auth_last_time", -1L))
        val sent = requests("POST /api/log")
        val fetched = requests("/resources")
        // Both tasks still run and report 1 while stopped, but neither sends logs nor fetches
        // resources, as the unchanged counts show.
        val stopped = sdkContext.taskManager.runTasks()
        assertEquals(1, stopped["PP3CLogSenderManager_SendLogTask"])
        assertEquals(1, stopped["PP3CS3ResourceManager_UpdateS3ResourceTask"])
        assertEquals(sent, requests("POST /api/log"))
        assertEquals(fetched, requests("/resources"))
    }

    @Test
    fun platformEventsReachTheControllerAndItsLocationsGoOutWithTheLogs() {
        val sdkContext = startSdk()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(locationManager.locationUpdatePendingIntents.isEmpty())

        // Once the user grants the location, the SDK asks the platform for locations at its next event.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A time change is a platform event the SDK reacts to; at that moment it sees the granted
        // permission and requests passive locations.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // The broadcast is only delivered when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, locationManager.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size)

        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.681
            longitude = 139.767
            accuracy = 12f
            time = 1700000000000L
        })
        shadowOf(Looper.getMainLooper()).idle()
        // Locations are handled on the SDK's event thread, so its looper must also be idled before
        // the row is stored.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "PPSDK3C:SdkEvent" }.forEach { shadowOf(it).idle() }
        val stored = LocationDatabase(app).use { LocationDataDao(it.readableDatabase).queryAll() }.single()
        assertEquals(35.681, stored.latitude, 1e-9)
        assertEquals(1700000000000L, stored.locationTime)

        sdkContext.taskManager.runTasks()
        // The single upload carries the stored location under "location" with lat, lon and the
        // provider name.
        val location = server.receivedLogs.single().getJSONObject("logs").getJSONArray("location").getJSONObject(0)
        assertEquals(35.681, location.getDouble("lat"), 1e-9)
        assertEquals(139.767, location.getDouble("lon"), 1e-9)
        assertEquals("gps", location.getString("provider"))
    }
}
