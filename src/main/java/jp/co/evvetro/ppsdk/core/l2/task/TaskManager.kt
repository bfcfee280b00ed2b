/*
 * Keeps a map from each task to whether it needs the network and runs them all in one pass per
 * round. The first addTask starts the thread and schedules the first round, and each round
 * schedules the next. A round copies the map under the lock, orders tasks by their prerequisites
 * and records each task's result code by name.
 */
package jp.co.evvetro.ppsdk.core.l2.task

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF

/**
 * Runs the SDK's tasks in rounds, one round every ROUND_INTERVAL_MS on the thread "PPSDK3C:TaskManager".
 * In a round each task runs after the registered tasks its mPreTasks name (names of tasks nobody
 * registered are passed over); network tasks run only while the device is online. Each task applies its
 * own interval inside doTask.
 */
class TaskManager(private val context: Context) : PP3CTaskManagerIF {
    /**
     * Insertion-ordered, so tasks without prerequisites run in the order they were added;
     * re-adding a key already in the map keeps its place and only updates the flag.
     */
    private val tasks = LinkedHashMap<PP3CBaseTask, Boolean>()
    private var handler: Handler? = null

    @Synchronized
    override fun addTask(task: PP3CBaseTask, isNetworkTask: Boolean) {
        tasks[task] = isNetworkTask
        // The thread and handler are made once, on the first task; the first round comes
        // ROUND_INTERVAL_MS (15 min, 900000 ms) later, not at once.
        if (handler == null) {
            val thread = HandlerThread(THREAD_NAME)
            thread.start()
            handler = Handler(thread.looper).also { it.postDelayed(::round, ROUND_INTERVAL_MS) }
        }
    }

    private fun round() {
        try {
            runTasks()
        } catch (e: Exception) {
            e.message
        }
        // Rescheduled after the catch, so a round that throws still leads to the next one.
        handler?.postDelayed(::round, ROUND_INTERVAL_MS)
    }

    /**
     * Runs one round now, on the caller's thread. Returns each task's result by name.
     */
    fun runTasks(): Map<String, Int> {
        val pending: MutableMap<PP3CBaseTask, Boolean>
        // Copied under the lock, so a task added during a round waits for the next round.
        synchronized(this) { pending = LinkedHashMap(tasks) }
        // Only names of registered tasks can hold a task back; other names in mPreTasks are
        // ignored.
        val names = pending.keys.map { it.name }.toSet()
        val results = LinkedHashMap<String, Int>()
        // Connectivity is checked once per round, so a change during the round is not seen.
        val online = isOnline()
        while (pending.isNotEmpty()) {
            // Picks the first pending task whose registered prerequisites already have a result:
            // with A (pre B) added before B, B runs first, then A. If every pending task still
            // waits, as in a cycle, the first pending one runs anyway, so the loop ends.
            val next = pending.keys.firstOrNull { task ->
                task.mPreTasks.none { it in names && it !in results }
            } ?: pending.keys.first()
            val isNetworkTask = pending.remove(next)!!
            // Result codes are 1 for a network task skipped offline, -1 when doTask throws, and
            // otherwise doTask's own value; two tasks with one name share an entry, and the later
            // result wins.
            results[next.name] = if (isNetworkTask && !online) {
                1
            } else {
                try {
                    next.doTask(context)
                } catch (e: Exception) {
                    -1
                }
            }
        }
        return results
    }

    @Suppress("DEPRECATION")
    private fun isOnline(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }

    companion object {
        private const val THREAD_NAME = "PPSDK3C:TaskManager"
        private const val ROUND_INTERVAL_MS = 15 * 60 * 1000L
    }
}
