/*
 * Maps the reply to a Box delete request onto DeleteFileListener callbacks. A transport error
 * reports -1 with the exception's message, and a success always reports status 0 with "success".
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Success is decided by the JSON body's type field. When the body is not JSON, the HTTP status code decides.
 */
internal class DeleteFileCallback(private val listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) : Callback {
    /**
     * No HTTP response exists here, so the status is -1 and the message is built from the
     * exception.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Failed to delete file: "))
        listener?.onFileDeleteFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Failed to delete file: "))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        try {
            val responseText = response.body!!.string()
            val responseObj = JSONObject(responseText)
            response.close()
            // A JSON body with no type field is treated as a successful delete.
            if (responseObj.optString("type") != "error") {
                listener?.onFileDeleteSuccess(0, "success")
            } else {
                Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + responseObj.optString("message"))
                // Box error objects carry their own status and message, and those are passed on
                // instead of the HTTP code.
                listener?.onFileDeleteFailure(responseObj.optInt("status"), responseObj.optString("message"))
            }
        } catch (_: JSONException) {
            if (response.isSuccessful) {
                listener?.onFileDeleteSuccess(0, "success")
            } else {
                Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + response.message)
                listener?.onFileDeleteFailure(response.code, response.message)
            }
        }
    }
}
