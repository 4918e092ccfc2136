/*
 * Turns the asynchronous answer to a createUploadSession POST into a call on the optional
 * JSONObjectResponseListener. A successful response body is parsed into a JSONObject and passed to
 * onJSONObjectResponseSuccess unchanged. Transport errors, unsuccessful status codes and bodies
 * that are not valid JSON reach onJSONObjectResponseFailure instead.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import com.elsavo.photosync.PhotoSyncApp

class CreateUploadSessionCallback(val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in createUploadSession: "))
        if (listener != null) {
            // -1 marks a failure where no HTTP response was received.
            listener?.onJSONObjectResponseFailure(-1, "Error in createUploadSession: ")
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val responseBody: String = response.body!!.string()
                val json = JSONObject(responseBody)
                // string() reads the whole body before the close, so the parsed JSON stays usable
                // after the connection is released.
                response.close()

                if (listener != null) {
                    listener?.onJSONObjectResponseSuccess(json)
                }
            } catch (e: JSONException) {
                // an unparsable response is reported to the listener as a failure
                listener?.onJSONObjectResponseFailure(response.code, "Error parsing response in createUploadSession")
            }
        } else {
            if (listener != null) {
                listener?.onJSONObjectResponseFailure(response.code, response.message)
            }
            response.close()
        }
    }
}
