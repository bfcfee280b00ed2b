/*
 * Fetches JSON resources from two configured hosts and turns a listing document into an index.
 * Every fetch goes through RemoteJsonFetcher.fetchJson with the SDK context's application context,
 * its preference accessor and an empty header list, so no extra request headers are sent.
 * getObject and listObjects put PP3CConst.resourceURL in front of the path. listObjects parses the
 * listing into a PP3CS3ObjIndex. getMultiObj runs getObject over a small thread pool and blocks
 * its caller until the fetches end or a timeout passes.
 */
package jp.co.evvetro.ppsdk.core.s3access

import android.util.Pair
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3IndexDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ObjIndex
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

import org.json.JSONArray
import org.json.JSONObject

class S3ResourceAccessor(private val sdkContext: PP3CSDKContextIF) : PP3CS3ResourceAccessorIF {

    override fun getObject(url: String): String? {

        val urlstr = PP3CConst.resourceURL + url

        val requestHeaderList: ArrayList<Pair<String, String>> = arrayListOf()

        return RemoteJsonFetcher.fetchJson(
            context = sdkContext.getApplicationContext(),
            sharePreferenceAccessor = sdkContext.getSharePreferenceAccessor(),
            url = urlstr,
            header = requestHeaderList
        )
    }

    override fun getResourceInfo(filePath: String): String? {

        // Unlike getObject and listObjects, this reads from the resource info host (resourceInfoURL).
        val urlstr = PP3CConst.resourceInfoURL + filePath

        val requestHeaderList: ArrayList<Pair<String, String>> = arrayListOf()

        return RemoteJsonFetcher.fetchJson(
            context = sdkContext.getApplicationContext(),
            sharePreferenceAccessor = sdkContext.getSharePreferenceAccessor(),
            url = urlstr,
            header = requestHeaderList
        )
    }

    override fun listObjects(listFilePath: String): PP3CS3ObjIndex? {

        val urlstr = PP3CConst.resourceURL + listFilePath

        val requestHeaderList: ArrayList<Pair<String, String>> = arrayListOf()

        val jsonStr: String? = RemoteJsonFetcher.fetchJson(
            context = sdkContext.getApplicationContext(),
            sharePreferenceAccessor = sdkContext.getSharePreferenceAccessor(),
            url = urlstr,
            header = requestHeaderList
        )

        // A null fetch result skips parsing and falls through to return null.
        if (jsonStr != null) {

            val pp3cs3Index: PP3CS3ObjIndex = PP3CS3ObjIndex()

            try {

                val jsonObj = JSONObject(jsonStr)
                // getInt throws if status_code is missing or not numeric, and the outer catch then
                // turns that into a null result.
                val statusCode = jsonObj.getInt("status_code")

                // Any status other than 2000 leaves the try without returning, so the method
                // returns null.
                if (2000 == statusCode) {
                    // is_truncated
                    pp3cs3Index.isTruncated = jsonObj.optBoolean("is_truncated", false)

                    // prefix
                    pp3cs3Index.prefix = jsonObj.getString("prefix")

                    // prefix is required, because getString throws when it is absent and the
                    // result becomes null. files is optional: a missing array still returns an
                    // index, with an empty file list.
                    val fileList: JSONArray? = jsonObj.optJSONArray("files")

                    fileList?.let {
                        for (i: Int in 0 until fileList.length()) {
                            // getJSONObject sits outside the inner try, so a non-object element
                            // turns the whole listing into null. An object lacking rpath or
                            // last_modified is only skipped.
                            val fObj: JSONObject = fileList.getJSONObject(i)
                            val pp3cs3IndexDataEntity = PP3CS3IndexDataEntity()
                            try {
                                pp3cs3IndexDataEntity.s3Key = fObj.getString("rpath")
                                pp3cs3IndexDataEntity.fileLastModified = fObj.getString("last_modified")
                                pp3cs3Index.files.add(pp3cs3IndexDataEntity)
                            } catch (e: Exception) {
                                // 不正なエントリは読み飛ばす
                            }
                        } // for
                    } // if let fileList

                    return pp3cs3Index
                }

            } catch (e: Exception) {
                // 解析に失敗した場合は null を返す
            }
        } // if let jsonStr
        return null
    }

    override fun getMultiObj(s3Objs: ArrayList<PP3CS3Obj>, callback: (PP3CS3Obj, String?) -> Unit) {
        // Three worker threads cap concurrent fetches. Callbacks run on these pool threads in
        // completion order, not list order.
        val fixedThreadPool: ExecutorService = Executors.newFixedThreadPool(3)
        for (obj in s3Objs) {
            fixedThreadPool.execute {
                // An exception from getObject or from the callback itself is swallowed, so that
                // object gets no callback.
                try {
                    val jStr: String? = getObject(obj.url)
                    callback(obj, jStr)
                } catch (e: Exception) {
                    // 取得に失敗したオブジェクトはコールバックしない
                }
            }
        }
        fixedThreadPool.shutdown()
        // Blocks the calling thread for up to three minutes. After shutdown no new tasks are
        // accepted, and any fetch still running when the wait ends keeps running on its own.
        fixedThreadPool.awaitTermination(3, TimeUnit.MINUTES)
    }

}
