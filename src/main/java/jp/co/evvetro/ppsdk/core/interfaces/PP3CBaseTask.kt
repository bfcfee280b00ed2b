package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context

/**
 * A task the SDK's task manager runs on each of its rounds, after the tasks named in mPreTasks.
 * doTask returns 0 when it did its work, another value when it skipped or failed.
 */
abstract class PP3CBaseTask(val name: String) {
    val mPreTasks: MutableList<String> = ArrayList()

    abstract fun doTask(context: Context): Int
}
