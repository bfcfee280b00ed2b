/*
 * Produces the PPAUTH header value NetworkAccessor sends; key and data are UTF-8 encoded first,
 * and any failure gives null instead of throwing.
 */
package jp.co.evvetro.ppsdk.core.util

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs API requests: HMAC-SHA256 of the data with the app auth key, Base64 without line breaks.
 */
object AuthSigner {
    @JvmStatic
    fun sign(key: String, data: String): String? {
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            // NO_WRAP keeps the value on one line, as an HTTP header needs.
            Base64.encodeToString(mac.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }
}
