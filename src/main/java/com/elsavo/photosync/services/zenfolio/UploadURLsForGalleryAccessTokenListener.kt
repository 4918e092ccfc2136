/*
 * Fetches a Zenfolio gallery's upload URLs once an access token is available and hands them to an
 * optional upload-URL listener. execute turns a "G:"-prefixed local path into a JSON-RPC
 * LoadPhotoSet request. It posts the request asynchronously through the client's OkHttp instance
 * with the client's auth token. The reply is mapped to the listener's success or failure callback.
 * Failures carry -1 when no HTTP reply exists, otherwise the HTTP status code, and success
 * delivers a JSON object with photo, raw and video upload URLs.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the callback target, the client that supplies the HTTP instance, request id and auth
 * token, and the gallery path to look up.
 */
class UploadURLsForGalleryAccessTokenListener(
    private val listener: ZenfolioRESTClient.UploadURLListener?,
    private val client: ZenfolioRESTClient,
    private val localPath: String
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        // A token failure is logged and, when a listener exists, reported with code -1 and the
        // exception message, or "unauthorized" if it has none, before returning.
        if (ex != null) {
            val log = Logger.getLogger(ZenfolioRESTClient.TAG)
            log.error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.INSTANCE.logInfo))
            if (listener != null) {
                listener.onUploadURLFailure(-1, ex.message ?: "unauthorized")
                return
            }
        }
        val okHttpClient = client.newClient()
        val jsonObject = JSONObject()
        val jsonArr = JSONArray()
        // Only gallery paths of the form "G:" plus a numeric id are handled, so "G:12345" sends
        // the Long 12345. Any other path is rejected with -1 before any network call.
        if (localPath.startsWith("G:")) {
            val uid = localPath.substring(2)
            try {
                // Zenfolio JSON RPC-based API
                jsonObject.put("method", "LoadPhotoSet")
                jsonArr.put(uid.toLong())
                // LoadPhotoSet takes positional params: the numeric set id, then "Full", then
                // false.
                jsonArr.put("Full")
                jsonArr.put(false)
                jsonObject.put("params", jsonArr)
                // The request id for the JSON-RPC id field comes from the client.
                jsonObject.put("id", client.requestId)
            } catch (je: JSONException) {
            }
        } else {
            listener?.onUploadURLFailure(-1, "Error getting Upload URL's for gallery")
            return
        }
        val JSON: MediaType = "application/json".toMediaType()
        val body = jsonObject.toString().toRequestBody(JSON)

        val requestBuilder = Request.Builder()
            .header("User-Agent", PhotoSyncApp.INSTANCE.appUserAgentString)
        // Formats as "PhotoSync " followed by the app version string, sent in the Zenfolio
        // user-agent header next to the client's auth token.
        val zfAppString =
            String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.INSTANCE.appVersionString)
        val request = requestBuilder
            .header("X-Zenfolio-User-Agent", zfAppString)
            .header("X-Zenfolio-Token", client.authToken)
            .url(ZenfolioRESTClient.SERVICE_SCOPE)
            .post(body)
            .build()
        // The call is enqueued, so execute returns at once and both callbacks run later on an
        // OkHttp thread.
        okHttpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                val log = Logger.getLogger(ZenfolioRESTClient.TAG)
                log.error(
                    PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Error loading directory: "
                    )
                )
                listener?.onUploadURLFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error loading directory: "))
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx reply is closed and passed on with its HTTP status code and reason
                // phrase.
                if (!response.isSuccessful) {
                    response.close()
                    listener?.onUploadURLFailure(response.code, response.message)
                } else {
                    try {
                        // The whole body is read into a string before parsing. A body that is not
                        // JSON ends up in the JSONException handler below with the HTTP code.
                        val responseString = response.body!!.string()
                        val jsonObject = JSONObject(responseString)
                        response.close()
                        val error = jsonObject.optString("error")
                        // Success is recognised only when optString renders the error field as the
                        // text "null". A missing error field comes back from optString as an empty
                        // string, so it counts as a failure.
                        if (error == "null") {
                            val filesArray: MutableList<RemoteFile> = ArrayList()
                            val json = jsonObject.optJSONObject("result")
                            if (json != null) {
                                val urls = JSONObject()
                                try {
                                    // optString yields an empty string for an absent key, so a
                                    // gallery without a video upload URL still succeeds with
                                    // "video" set to "".
                                    urls.put("photo", json.optString("UploadUrl"))
                                    urls.put("raw", json.optString("RawUploadUrl"))
                                    urls.put("video", json.optString("VideoUploadUrl"))
                                    listener?.onUploadURLSuccess(urls)
                                } catch (je: JSONException) {
                                    listener?.onUploadURLFailure(response.code, "Error getting Upload URL's for gallery")
                                }
                            }
                        } else {
                            listener?.onUploadURLFailure(response.code, "Error getting Upload URL's for gallery")
                        }
                    } catch (e: JSONException) {
                        listener?.onUploadURLFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
                    }
                }
            }

        })
    }

}
