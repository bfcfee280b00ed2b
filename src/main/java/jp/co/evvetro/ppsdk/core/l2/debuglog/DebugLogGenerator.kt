/*
 * Builds JSON debug log records and registers them through the log database accessor, gated by the
 * enabled flag and by a remote-config flag for each level. Errors that may not reach the database
 * right away are kept in a private SharedPreferences file: the uncaught-exception handler
 * installed by setupCallback stores one record, storeErrorLog keeps an array of at most three, and
 * flushPendingErrorLogs moves both into the log database before each log send. updateState
 * switches the generator on in WORK state, leaves it unchanged while LOADING and switches it off
 * otherwise.
 */
package jp.co.evvetro.ppsdk.core.l2.debuglog

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Environment
import android.os.HandlerThread
import android.os.StatFs

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

import org.json.JSONArray
import org.json.JSONObject

class DebugLogGenerator(val sdkContext: PP3CSDKContextIF): PP3CDebugLogGeneratorIF {
    /**
     * Set only by updateState; while false, generateDebugLog returns -1 and flushPendingErrorLogs
     * leaves stored errors where they are.
     */
    var enabled = false
    private val _lock = Any()
    /**
     * Holds two keys: "errorHandlerLog", a single JSON object that each uncaught exception
     * overwrites, and "errorLog", a JSON array built up by storeErrorLog.
     */
    private val _errorPrefs = sdkContext.applicationContext.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.errorLog", Context.MODE_PRIVATE)

    companion object {
        // Renders the stack trace of a throwable as a string
        private fun stackTraceToString(e: Throwable): String {
            val result = StringWriter()
            val printWriter = PrintWriter(result)
            e.printStackTrace(printWriter)
            // Flushing before reading the writer makes sure all printed lines have reached the
            // StringWriter.
            printWriter.flush()
            val str = result.toString()
            try {
                result.close()
                printWriter.close()
            } catch (ignored: Exception) { }
            return str
        }

        // The previous handler runs in finally, so it is still reached if storing the error
        // throws; with no previous handler the exception is handled by nothing further here.
        private fun handleUncaughtException(debugLogGenerator: DebugLogGenerator, oldHandler: Thread.UncaughtExceptionHandler?, thread: Thread, e: Throwable) {
            try {
                debugLogGenerator.storeErrorHandlerLog(e)
            } finally {
                // Call the previous processing
                if (oldHandler != null) {
                    oldHandler.uncaughtException(thread, e)
                }
            }
        }

        // Returns true in every case, including when logging is disabled or turned off by config;
        // stored records are then kept for a later flush.
        private fun flushPendingErrorLogs(debugLogGenerator: DebugLogGenerator): Boolean {
            // Log only if debug function is enabled
            if (!debugLogGenerator.enabled) {
                return true
            }

            // Log only if output creation is allowed by setting
            val remoteConfigAccessor = debugLogGenerator.sdkContext.remoteConfigAccessor
            val isErrorLogCreated =
                remoteConfigAccessor.getValue("debug.error_log_create_flag",
                    Boolean::class.java,
                    true
                )
            // The error flag defaults to true, and only an explicit false stops the flush; a null
            // value lets it go ahead.
            if (null != isErrorLogCreated && !isErrorLogCreated) return true

            /////////////////////////////////////////////////////////////////////////////////////////
            // Handle exceptions stored by the default uncaught exception handler
            val errorHandlerLog = debugLogGenerator._errorPrefs.getString("errorHandlerLog", null)
            // The stored key is removed only when registerLog returns a non-negative value, so a
            // failed register keeps the record for the next flush.
            if (null != errorHandlerLog) {
                val obj = JSONObject(errorHandlerLog)
                val message = obj.getString("message")
                val stackTrace = obj.getString("stacktrace")

                // Generate debug log information
                val jsObject = JSONObject()
                jsObject.put("type", "debug")
                // This is the flush time; the time the error happened survives only in the message
                // prefix written by buildLogPrefix.
                jsObject.put("time", System.currentTimeMillis())
                jsObject.put("log_idx", debugLogGenerator.sdkContext.sharePreferenceAccessor.logIdx)
                jsObject.put("level", "error")
                jsObject.put("message", message)
                jsObject.put("stack_trace", stackTrace)

                // Register with log
                val param = jsObject.toString()
                val ret = debugLogGenerator.sdkContext.logDBAccessor.registerLog("debug", param, false)
                if (ret > -1) {
                    // If writing to the log is successful, discard it
                    debugLogGenerator._errorPrefs.edit().remove("errorHandlerLog").commit()
                }
            }
            /////////////////////////////////////////////////////////////////////////////////////////
            // Handle exceptions stored by storeErrorLog
            val errorLog = debugLogGenerator._errorPrefs.getString("errorLog", null)
            if (null != errorLog) {
                val logArray = JSONArray(errorLog)
                val retryArray = JSONArray()
                // Each entry is registered on its own, and only entries for which registerLog
                // returns exactly -1 are kept for retry.
                for (i in 0 until logArray.length()) {
                    val obj = logArray.get(i) as JSONObject

                    val message = obj.getString("message")
                    val stackTrace = obj.getString("stacktrace")

                    // Generate debug log information
                    val jsObject = JSONObject()
                    jsObject.put("type", "debug")
                    jsObject.put("time", System.currentTimeMillis())
                    jsObject.put("log_idx", debugLogGenerator.sdkContext.sharePreferenceAccessor.logIdx)
                    jsObject.put("level", "error")
                    jsObject.put("message", message)
                    jsObject.put("stack_trace", stackTrace)

                    // Register with log
                    val param = jsObject.toString()
                    val ret = debugLogGenerator.sdkContext.logDBAccessor.registerLog("debug", param, false)
                    if (-1L == ret) {
                        // Register for retry for failures
                        retryArray.put(obj)
                    }
                }

                // Initialize data if all are successful
                retryArray.also {
                    // For example, with three stored entries of which only the second fails, one
                    // entry is written back; with no failures the key is removed.
                    if (0 == it.length()) { debugLogGenerator._errorPrefs.edit().remove("errorLog").commit() }
                    else {
                        debugLogGenerator._errorPrefs.edit().putString("errorLog", it.toString()).commit()
                    }
                }
            }

            return true
        }
    }

    /**
     * Produces "time|thread,id=N|M=...MB|S=used-avail-totalMB|class|method|", with any part whose
     * lookup throws simply left out of the time field.
     */
    private fun buildLogPrefix(): String {
        val buf = StringBuilder()
        try {
            val tz = TimeZone.getTimeZone("UTC")
            val dt = Calendar.getInstance(tz)
            // "H:m" leaves hour and minute unpadded, so 09:05 UTC prints as 9:5.
            val format = SimpleDateFormat( "yyyy-MM-dd H:m:ss.SSS ZZZZZ", Locale.US)
            format.timeZone = tz
            val tm = format.format(dt.time)
            buf.append(tm)
        } catch (ignored: Exception) { }

        buf.append("|")

        val th = Thread.currentThread()
        buf.append(th.toString() + ",id=" + th.id).append("|")

        val nowActivityManager = sdkContext.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        nowActivityManager?.also {
            // Native heap allocated plus Java heap in use (total minus free), each rounded down to
            // whole MB before summing; e.g. 12 + 40 - 15 gives M=37, followed after the dash by
            // the memory class in MB.
            buf.append("M=${(Debug.getNativeHeapAllocatedSize() / 1024 / 1024).toInt() + (Runtime.getRuntime().totalMemory() / 1024 / 1024).toInt() - (Runtime.getRuntime().freeMemory() / 1024 / 1024).toInt()}-${it.memoryClass}MB").append("|")
        } ?: run {
            buf.append("M=${(Debug.getNativeHeapAllocatedSize() / 1024 / 1024).toInt() + (Runtime.getRuntime().totalMemory() / 1024 / 1024).toInt() - (Runtime.getRuntime().freeMemory() / 1024 / 1024).toInt()}-MB").append("|")
        }

        val stateFs = StatFs(Environment.getDataDirectory().absolutePath)
        val availBlocksLong = stateFs.getAvailableBlocks().toLong()
        val blockSizeLong = stateFs.getBlockSize().toLong()
        val totalBlocksLong = stateFs.getBlockCount().toLong()
        // Each figure is blocks × block size / 1024 / 1024. For example, 256000 blocks × 4096 /
        // 1024 / 1024 = 1000.
        val ava = availBlocksLong * blockSizeLong / 1024 / 1024
        val total = totalBlocksLong * blockSizeLong / 1024 / 1024
        val used = total - ava
        buf.append("S=${used}-${ava}-${total}MB").append("|")

        val st = th.stackTrace
        // The class and method at index 4 of the current thread's stack are recorded, so which
        // frame this names depends on how deep the call chain into this method is.
        buf.append(st[4].className).append("|").append(st[4].methodName).append("|")

        return buf.toString()
    }

    /**
     * Returns -1 when disabled or when the level's config flag rejects it, otherwise registerLog's
     * result. "debug" and "sys" need their flag to be explicitly true (default false, null
     * rejects); "error" is rejected only by an explicit false; any other level string passes with
     * no flag check.
     */
    override fun generateDebugLog(level: String, message: String, e: Throwable?): Long {
        synchronized (_lock) {
            if (!enabled) return -1L

            val remoteConfigAccessor = sdkContext.remoteConfigAccessor
            when(level) {
                "debug" -> {
                    val isDebugLogCreated = remoteConfigAccessor.getValue("debug.debug_log_create_flag", Boolean::class.java, false)
                    if (null == isDebugLogCreated || !isDebugLogCreated) return -1
                }
                "sys" -> {
                    val isSysLogCreated = remoteConfigAccessor.getValue("debug.sys_log_create_flag", Boolean::class.java, false)
                    if (null == isSysLogCreated || !isSysLogCreated) return -1
                }
                "error" -> {
                    val isErrorLogCreated = remoteConfigAccessor.getValue("debug.error_log_create_flag", Boolean::class.java, true)
                    if (null != isErrorLogCreated && !isErrorLogCreated) return -1
                }
            }

            // Generate debug log information
            val jsObject = JSONObject()
            jsObject.put("type", "debug")
            jsObject.put("time", System.currentTimeMillis())
            jsObject.put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
            jsObject.put("level", level)
            val logMsg = StringBuilder()
            // "sys" messages carry only the caller's text; every other level gets the prefix with
            // time, thread, memory, storage and caller.
            when (level) {
                "sys" -> { }
                else -> { logMsg.append(buildLogPrefix()) } // Except "sys", add header information
            }
            logMsg.append(message)
            jsObject.put("message", logMsg.toString())
            // "stack_trace" is present only when a throwable is passed.
            e?.also { jsObject.put("stack_trace", stackTraceToString(it)) }

            // Register with log
            val param = jsObject.toString()
            return sdkContext.logDBAccessor.registerLog("debug", param, false)
        }
    }


    override fun setupCallback() {
        // Receive unhandled exceptions
        // Previous processing
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Each call wraps whatever default handler is current at that moment, so the handler it
        // replaces still runs after the error is stored.
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> handleUncaughtException(this, oldHandler, thread, e) }

        // Flush stored error logs before logs are sent
        sdkContext.logSenderManager.addBeforeLogSendCallback("GenerateDebugErrorLogCallback") { flushPendingErrorLogs(this) }
    }

    override fun storeErrorHandlerLog(throwable: Throwable) {
        // Only the latest uncaught exception is kept under this key; commit writes synchronously,
        // which matters because the previous handler runs right after and may end the process.
        val message = buildLogPrefix() + throwable.message.toString()
        val stackTrace = stackTraceToString(throwable)
        val tmp = JSONObject().put("message", message).put("stacktrace", stackTrace).toString()
        _errorPrefs.edit().putString("errorHandlerLog", tmp).commit()
    }

    /**
     * Appends to the stored array; when it already holds three entries the oldest at index 0 is
     * dropped first, so after a fourth error the array holds errors two to four.
     */
    override fun storeErrorLog(throwable: Throwable) {
        var errorLogArray = JSONArray()
        var errorLog = _errorPrefs.getString("errorLog", null)
        errorLog?.also { errorLogArray = JSONArray(errorLog) }
        // Keep up to 3 unhandled exceptions
        if (3 == errorLogArray.length()) errorLogArray.remove(0)

        // Generate debug log information
        val message = buildLogPrefix() + throwable.message.toString()
        val stackTrace = stackTraceToString(throwable)
        errorLogArray.put(JSONObject().put("message", message).put("stacktrace", stackTrace))

        // Write to storage
        errorLog = errorLogArray.toString()
        _errorPrefs.edit().putString("errorLog", errorLog).commit()
    }

    override fun updateState(sdkThread: HandlerThread) {
        when(sdkContext.ppsdkStateAccessor.ppSdkState) {
            PP3CPPSdkState.WORK -> enabled = true
            // LOADING keeps the current value, so logging is not switched on or off while the SDK
            // is starting up.
            PP3CPPSdkState.LOADING -> {}
            else -> enabled = false
        }
    }
}
