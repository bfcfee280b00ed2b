package jp.co.evvetro.ppsdk.core.interfaces

/**
 * The log DB: logs waiting to be sent.
 */
interface PP3CLogDBAccessorIF {
    /** Returns the new row id, or -1 on failure. */
    fun registerLog(type: String, json: String, immediate: Boolean): Long
    fun getLogList(immediate: Boolean?, beforeId: Long?, limit: Int): ArrayList<PP3CLogDBEntity>?
    fun deleteLogListByIDList(idList: ArrayList<Long>)
    fun deleteLogListBeforeTime(time: String)
}
