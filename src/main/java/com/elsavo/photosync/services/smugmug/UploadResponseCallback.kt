/*
 * Receives the result of an upload HTTP call and reports it to an optional upload listener.
 * Transport failures are logged and reported with code -1. Completed responses are reported as
 * success or failure depending on the HTTP status and whether the body parses as JSON.
 */
package com.elsavo.photosync.services.smugmug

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

class UploadResponseCallback internal constructor(private val client: SmugMugRESTClient, private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?, private val mediaFile: MediaFile, private val fn: String?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
        // A cancelled upload is only logged, so the listener hears no failure for it.
        if (!client._canceledUpload) {
            listener?.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is parsed before the status check, so a body that is not JSON ends in the
            // catch below, which reports a failure.
            val responseObject = JSONObject(response.body!!.string())
            // The body has already been read into a string, so the response can be closed before
            // its status is checked.
            response.close()
            if (!response.isSuccessful) {
                listener?.onFileUploadFailure(mediaFile, response.code, "Error uploading file")
            } else {
                // Requires fn to be non-null on success; the listener gets the status code and the
                // parsed JSON re-serialized as text.
                listener?.onFileUploadSuccess(fn!!, response.code, responseObject.toString())
            }
        } catch (e1: JSONException) {
            // Error parsing JSON response
            listener?.onFileUploadFailure(mediaFile, response.code, "Error uploading file")
        }
    }
}
