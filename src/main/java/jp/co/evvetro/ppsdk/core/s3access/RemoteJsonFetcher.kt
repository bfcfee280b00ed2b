/*
 * Fetches a JSON document from a URL with HTTP GET and returns its body as a string, or null when
 * no body is read. fetchJson asks openConnection for a connected request, then reads the status
 * code and, on 200, reads the body as plain text or through gzip depending on the URL. When
 * request logging is enabled, a JSON log object is filled with the request before the call and
 * finished in the finally block. It is then saved through the preference accessor, so an entry is
 * written even when an exception is thrown.
 */
package jp.co.evvetro.ppsdk.core.s3access

import android.content.Context
import android.text.TextUtils
import android.util.Pair

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.util.PpUtil

abstract class RemoteJsonFetcher {
	companion object {
		@JvmStatic
		@Throws(JSONException::class)
		fun fetchJson(context: Context, sharePreferenceAccessor: PP3CSharePreferenceAccessorIF, url: String, header: ArrayList<Pair<String, String>>): String? {
			// Stays null unless the status is 200 and the URL contains ".json?" or ".json.gz?";
			// for example, ".../a.json" with no query string matches neither and returns null.
			var result: String? = null
			var requestLogResultCode = ""
			var requestLogHeaderList = ""
			val queryParams = hashMapOf<String, String>()
			var logObj: JSONObject = JSONObject()
			var requestLogFlag = false

			try {
				// Read first, so the finally block knows whether to save a log even when a later
				// step throws.
				requestLogFlag = PpUtil.isRequestLogEnabled(context)
				val conn = openConnection(url, header)
				if (requestLogFlag) {
					logObj.put("request_time",System.currentTimeMillis())
					logObj.put("request_url", url)
					logObj.put("request_method", "GET")
					logObj.put("request_headers", header)
					logObj.put("request_queryParams",queryParams)
					logObj.put("request_requestBody",JSONObject())
				}
				if (conn != null) {
					// ここからヘッダー情報取得 =====================
					if(!conn.headerFields.isEmpty()){
						var i = 1
						val logHeaders = JSONArray()
						for (it in conn.headerFields){
							if ("X-Cache" == it.key && it.value[0].contains("Hit")) {
								// キャッシュヒット時も処理は変わらない
							}
							if(requestLogFlag){
								val logHeader = JSONObject()
								// HttpURLConnection reports the status line under a null key, so
								// such entries get a numbered placeholder key, counting from 1.
								val logKey = it.key ?: "キー無し_${i++}"
								logHeader.put(logKey,it.value)
								logHeaders.put(logHeader)
							}
						}
						if(logHeaders.length() > 0){
							requestLogHeaderList = logHeaders.toString()
						}
					}
					// ここまでヘッダー情報取得 =======================
					requestLogResultCode = conn.responseCode.toString()
					when (conn.responseCode) {
						// 200 OK
						HttpURLConnection.HTTP_OK -> {
							if (url.indexOf(".json?") != -1) {
								// 通常のjsonファイルの場合
								val builder = StringBuilder()
								// Lines are joined with no separators, so the result carries no
								// line breaks.
								val reader = BufferedReader(InputStreamReader(conn.inputStream))
								reader.forEachLine {
									builder.append(it)
								}
								result = builder.toString()
							} else if (url.indexOf(".json.gz?") != -1) {
								// json.gzの場合
								val stream: InputStream=conn.inputStream
								// The gzip body is decoded as UTF-8 and, like the plain branch,
								// joined with line breaks dropped.
								val input: Reader=InputStreamReader(GZIPInputStream(stream),"utf-8")
								val reader=BufferedReader(input)
								val buf: StringBuffer= StringBuffer()
								var line: String? = ""
								while(true){
									line = reader.readLine()
									if(line != null){
										buf.append(line)
									} else {
										result = buf.toString()
										break
									}
								}
							}
						}
						// 200以外
						else -> {
							conn.responseCode
						}
					}
					conn.disconnect()
				} else {
					// 接続に失敗した場合
				}
			} catch (e: Exception) {
				val t = e.message
			} finally {
				// Runs after success or failure alike; for example, if reading the status code
				// throws, the log holds an empty response code and a null result.
				if(requestLogFlag) {
					logObj.put("request_response_code", requestLogResultCode)
					logObj.put("request_response_data", result)
					logObj.put("request_response_headers", requestLogHeaderList)
					PpUtil.saveRequestLog(sharePreferenceAccessor, logObj)
				}
			}
			return result
		}

		/**
		 * Sets 60-second read and connect timeouts and the system User-Agent, then applies the
		 * caller's headers. These come later, so a "User-Agent" pair replaces the system value;
		 * values are trimmed but names are not. It returns null if building the URL, setting
		 * properties or connect() throws.
		 */
		@JvmStatic
		fun openConnection(url: String, header: ArrayList<Pair<String, String>>): HttpURLConnection? {
			var conn: HttpURLConnection? = null
			try {
				conn = URL(url).openConnection() as HttpURLConnection
				conn.apply {
					readTimeout = 60000
					connectTimeout = 60000
					requestMethod = "GET"
				}
				try {
					val useragent = System.getProperty("http.agent")
					if (!TextUtils.isEmpty(useragent)) {
						conn.setRequestProperty("User-Agent", useragent)
					}
				} catch (e: Exception) {
					val t = e.message
				}

				for (value in header) {
					conn.setRequestProperty(value.first, value.second.trim())
				}
				conn.connect()
			} catch (e: Exception) {
				e.printStackTrace()
				val t = e.message
				conn = null
			}
			return conn
		}
	}
}
