/*
 * Formats SDK log messages under one tag and appends exception detail: the full stack trace when
 * debug logging is enabled for that tag, otherwise only the exception message.
 */
package jp.obvanex.sdk.android.v2

import android.util.Log

abstract class Logger {
    companion object {
        private const val TAG = "maioSDK"

        /**
         * With no exception the suffix is empty, so the message stays as is.
         */
        private fun buildExceptionSuffix(e: Exception?): String {
            return if (e != null) {
                " Exception: " + if (Log.isLoggable(TAG, Log.DEBUG)) {
                    e.stackTraceToString()
                } else {
                    e.message
                }
            } else {
                ""
            }
        }

        fun log(message: String, e: Exception? = null) {
            // Nothing is built unless the tag is loggable at error level.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                // The message is built but not written anywhere.
                message + buildExceptionSuffix(e)
            }
        }
    }
}
