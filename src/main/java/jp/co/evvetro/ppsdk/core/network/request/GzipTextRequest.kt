/*
 * Fetches a URL and returns its gzip-compressed body as UTF-8 text. It opens an HttpURLConnection
 * through NetworkConnector and reads the body only on a 200 response. A null connection, any other
 * status or any exception yields an empty string instead of an error.
 */
package jp.co.evvetro.ppsdk.core.network.request

import jp.co.evvetro.ppsdk.core.network.common.NetworkConnector

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

class GzipTextRequest : TextRequest {

    override fun requestText(url: String): String {

        val retStr: String = ""
        try {

            val connector: HttpURLConnection? =
                NetworkConnector.openConnection(url)

            if (connector != null) {

                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // returns the empty string.
                if (HttpURLConnection.HTTP_OK == connector.responseCode) { // 200
                    // read
                    val inputStream: InputStream = connector.inputStream
                    val gzipInputStream: InputStream = GZIPInputStream(inputStream)

                    val bufferedReader = BufferedReader(InputStreamReader(gzipInputStream,
                        "utf-8"))
                    var line: String?
                    val strResult = StringBuffer()
                    // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
                    while (bufferedReader.readLine().also { line = it } != null) {
                        strResult.append(line)
                    }
                    val result = strResult.toString()

                    // 切断時の例外は無視する
                    try {
                        connector.disconnect()
                    } catch (e: Exception) {
                    }
                    return result

                } else { // if HTTP OK
                    return retStr
                }
            } else { // if connector
                return retStr
            }
        } catch (e: Exception) {
            return retStr
        }
    }


}
