package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UpdatePhotoAccessTokenListener(
    private val listener: ZenfolioRESTClient.UpdatePhotoListener?,
    private val client: ZenfolioRESTClient,
    private val photoId: Long,
    private val title: String?,
    private val caption: String?,
    private val keywords: ArrayList<String>?,
    private val categories: ArrayList<String>?,
    private val copyright: String?,
    private val filename: String?
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    /**
     * Updates the metadata of a photo on the Zenfolio service.
     */
    override fun execute(accessToken: String?, ex: Exception?) {
        // Returns early only when a listener exists to receive the token error; otherwise the
        // update request is still built and sent.
        if (null != ex) {
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo))
            //... or we're unauthorized
            if (null != listener) {
                listener.onUpdatePhotoFailure(-1, ex.message ?: "unauthorized")
                return
            }
        }
        val httpClient: OkHttpClient = client.newClient()

        /**
         * request example
         * {
         * "method": "UpdatePhoto",
         * "params": [75754, { "Title": "Foo2" }],
         * "id": 1
         * }
         *
         */
        val rpcObj = JSONObject()
        try {
            // params is a two-element array: the photo id first, then an object holding the fields
            // to change.
            val objArray = JSONArray()
            objArray.put(photoId)
            val objFilter = JSONObject()
            // Null arguments are written as explicit JSON null rather than left out, so all six
            // keys appear in every request.
            objFilter.put("Title", title ?: JSONObject.NULL)
            objFilter.put("Caption", caption ?: JSONObject.NULL)
            objFilter.put("Keywords", keywords ?: JSONObject.NULL)
            objFilter.put("Categories", categories ?: JSONObject.NULL)
            objFilter.put("Copyright", copyright ?: JSONObject.NULL)
            objFilter.put("FileName", filename ?: JSONObject.NULL)
            objArray.put(objFilter)

            rpcObj.put("method", "UpdatePhoto")
            rpcObj.put("params", objArray)
            // The id comes from client.requestId, the JSON-RPC request number.
            rpcObj.put("id", client.requestId)
        } catch (jsonException: JSONException) {
            // should never occur
        }

        val requestBody: RequestBody =
            rpcObj.toString().toRequestBody("application/json".toMediaType())

        val requestBuilder: Request.Builder = Request.Builder()
        requestBuilder.header("User-Agent", PhotoSyncApp.appUserAgentString)
        val userAgent: String = String.format(
            Locale.getDefault(),
            "%1\$s %2\$s",
            "PhotoSync",
            PhotoSyncApp.appVersionString
        )
        requestBuilder.header("X-Zenfolio-User-Agent", userAgent)
        requestBuilder.header("X-Zenfolio-Token", client.authToken)
        // The POST goes to ZenfolioRESTClient.SERVICE_SCOPE; the RPC method is chosen by the
        // body's method field, not by the URL.
        requestBuilder.url(ZenfolioRESTClient.SERVICE_SCOPE)
        requestBuilder.post(requestBody)
        val call = httpClient.newCall(requestBuilder.build())
        // enqueue hands the call to OkHttp's dispatcher, and UpdatePhotoCallback later reports the
        // result to the listener.
        call.enqueue(UpdatePhotoCallback(listener))
    }
}
