/*
 * Exposes the given Android context as the app context behind IContextWrapper.
 */
package jp.obvanex.sdk.android.v2

import android.content.Context

class ContextWrapper(private val context: Context) : IContextWrapper {
    override val appContext: Context get() = context
    private val filesDirPath: String = context.filesDir.absolutePath
}
