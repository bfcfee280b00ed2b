package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Reads the SDK's resource bucket.
 */
interface PP3CS3ResourceAccessorIF {
    fun getObject(url: String): String?
    fun getResourceInfo(filePath: String): String?
    fun listObjects(listFilePath: String): PP3CS3ObjIndex?
    fun getMultiObj(s3Objs: ArrayList<PP3CS3Obj>, callback: (PP3CS3Obj, String?) -> Unit)
}
