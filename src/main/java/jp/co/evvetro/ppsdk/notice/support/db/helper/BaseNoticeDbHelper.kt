/*
 * Base SQLite helper for the notice databases, opened at version 1 at a path made of the files
 * directory with dbName appended directly and no separator added.
 */
package jp.co.evvetro.ppsdk.notice.support.db.helper

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

internal abstract class BaseNoticeDbHelper : SQLiteOpenHelper {

    companion object {
        const val DEFAULT_FLAG = Context.MODE_PRIVATE
    }

    constructor(context: Context, dbName: String) : super(
        context,
        "${context.filesDir}$dbName",
        null,
        1
    )
}
