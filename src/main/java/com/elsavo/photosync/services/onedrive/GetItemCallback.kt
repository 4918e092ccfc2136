/*
 * Turns the result of a single-item request into one call on a JSON listener. Transport errors are
 * logged and reported with code -1, and non-2xx replies pass on their HTTP code and message. A 2xx
 * body is parsed and handed over whole.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class GetItemCallback(private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot get item"))
        listener?.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                if (listener != null) {
                    listener.onJSONObjectResponseFailure(response.code, response.message)
                    return
                }
            } else {
                val responseBody = response.body!!
                // Invalid JSON throws JSONException here, and the catch below reports it as a
                // failure with the status code of an otherwise successful reply.
                val jsonData = JSONObject(responseBody.string())
                response.close()
                listener?.onJSONObjectResponseSuccess(jsonData)
            }
        } catch (e: JSONException) {
            listener?.onJSONObjectResponseFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
        }
    }
}
