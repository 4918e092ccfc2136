/*
 * Receives the OkHttp result of a Box file upload and passes it on to the UploadFileListener.
 * Transport errors are logged and reported with status -1 unless the client has flagged the upload
 * as canceled, so a cancel does not surface as an error. A received reply is parsed as JSON.
 * Whether it counts as success depends only on its type field, not on the HTTP status.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class BoxRESTClientUploadCallback(
    private val client: BoxRESTClient,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val fileName: String?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
        if (!client._canceledUpload) {
            if (listener != null) {
                listener.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            var body = response.body
            // string() reads the whole body into memory, so the response can be closed once the
            // text is held.
            val json = body!!.string()
            val responseJSON = JSONObject(json)

            response.close()

            val type = responseJSON.optString("type")
            if (type != "error") {
                if (listener != null) {
                    // Success reports the name given at construction, the HTTP code and the reply
                    // JSON re-serialized as text.
                    val serverName = fileName!!
                    listener.onFileUploadSuccess(serverName, response.code, responseJSON.toString())
                }
            } else {
                val message = responseJSON.optString("message")
                Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + message)
                if (listener != null) {
                    // On an error reply the status comes from the JSON "status" field, and optInt
                    // gives 0 when that field is absent.
                    val statusCode = responseJSON.optInt("status")
                    val error = responseJSON.optString("message")
                    listener.onFileUploadFailure(mediaFile, statusCode, error)
                }
            }
        } catch (e: JSONException) {
            // Couldn't parse response
            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
            // A body that cannot be parsed as JSON is reported with the real HTTP code instead.
            listener?.onFileUploadFailure(mediaFile, response.code, PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
        }
    }
}
