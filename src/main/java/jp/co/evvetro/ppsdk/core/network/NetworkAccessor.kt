/*
 * Sends the SDK's HTTP POST requests. The app auth and user info calls build a signed JSON body
 * and headers through signedPost, while sendMultiLog posts prepared log bodies with the caller's
 * headers. All paths end in post, which returns the status code as text with the response body and
 * turns any exception into a result instead of throwing.
 */
package jp.co.evvetro.ppsdk.core.network

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.util.AuthSigner
import org.json.JSONObject

/**
 * The SDK's API calls over HTTP. App auth and user info post {"app", "uuid", "timestamp"} signed like the
 * log upload: PPAUTH = AuthSigner.sign(key, "PP3API-<API>1.0.0_android_<app>_<timestamp>_<uuid>").
 * A request that cannot be made gives the code "-1".
 */
class NetworkAccessor(private val uuidProvider: () -> String) : PP3CNetworkAccessorIF {

    override fun requestAppAuth(url: String, packageName: String, appAuthKey: String): Pair<String, String?> =
        signedPost(url, "AUTH", packageName, appAuthKey)

    override fun requestGetUserInfo(url: String, packageName: String, appAuthKey: String): Pair<String, String?> =
        signedPost(url, "USER", packageName, appAuthKey)

    override fun sendMultiLog(headers: HashMap<String, String>, url: String, sendObjs: ArrayList<PP3CLogSendObj>) {
        // Objects are sent one after another on the caller's thread, and each callback runs right
        // after its own request, with a null body passed as an empty string.
        for (obj in sendObjs) {
            val result = post(url, headers, obj.json)
            obj.cb(result.first, result.second ?: "")
        }
    }

    private fun signedPost(url: String, api: String, packageName: String, appAuthKey: String): Pair<String, String?> {
        // The same timestamp and uuid go into both the signature and the body, so the server can
        // rebuild the signed text; e.g. api "AUTH", package "a.b", timestamp 1000 and uuid "u"
        // sign "PP3API-AUTH1.0.0_android_a.b_1000_u".
        val timestamp = System.currentTimeMillis()
        val uuid = uuidProvider()
        val headers = HashMap<String, String>()
        headers["Content-type"] = "application/json"
        headers["App-Name"] = packageName
        headers["OS"] = "and"
        // User-Agent is set only when the interface provides a default one.
        PP3CNetworkAccessorIF.defaultUserAgent?.let { headers["User-Agent"] = it }
        // A failed signature leaves PPAUTH empty rather than dropping the header.
        headers["PPAUTH"] = AuthSigner.sign(appAuthKey, "PP3API-${api}1.0.0_android_${packageName}_${timestamp}_$uuid") ?: ""
        val body = JSONObject().put("app", packageName).put("uuid", uuid).put("timestamp", timestamp)
        return post(url, headers, body.toString())
    }

    private fun post(url: String, headers: Map<String, String>, body: String): Pair<String, String?> {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT
            conn.readTimeout = TIMEOUT
            conn.requestMethod = "POST"
            conn.doOutput = true
            for ((key, value) in headers) {
                conn.setRequestProperty(key, value)
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // A status of 400 or more is read from the error stream, which can be null; then the
            // body is empty.
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val out = ByteArrayOutputStream()
            stream?.use { it.copyTo(out) }
            Pair(code.toString(), out.toString("UTF-8"))
        } catch (e: Exception) {
            // Any failure, from a bad URL to a timeout, gives code "-1" and the exception message
            // as body, which may be null.
            Pair("-1", e.message)
        } finally {
            // Runs on both paths, releasing the connection once the body is read or the request
            // has failed.
            conn?.disconnect()
        }
    }

    companion object {
        /**
         * Milliseconds, used for both the connect and the read timeout, so each is 60 s.
         */
        private const val TIMEOUT = 60000
    }
}
