package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Runs the SDK's periodic tasks.
 */
interface PP3CTaskManagerIF {
    /** Adds a task; a network task runs only while the device is online. */
    fun addTask(task: PP3CBaseTask, isNetworkTask: Boolean)
}
