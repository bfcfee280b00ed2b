/*
 * Process-wide provider that asks NoticeDbFactory for a helper on every call, returning null when
 * the factory gives none.
 */
package jp.co.evvetro.ppsdk.notice.support.db.helper

import android.database.sqlite.SQLiteOpenHelper
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * Gives the notice DB tasks a fresh helper of the notice DB; each task closes it after use.
 */
internal class DbHelperProvider private constructor() {

    private val factory = NoticeDbFactory()

    fun getHelper(sdkContext: PP3CSDKContextIF): SQLiteOpenHelper? =
        factory.getNoticeDbHelper(sdkContext.applicationContext)

    companion object {
        val instance = DbHelperProvider()
    }
}
