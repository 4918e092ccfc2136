/*
 * Handles the HTTP reply to a delete request and reports the outcome to the optional listener. A
 * non-2xx reply, an error_summary field in the JSON body or an unparsable body is reported as a
 * failure. Otherwise success is reported with code 0 and an empty message. Each failure is logged
 * before the listener is notified.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class DeleteRemoteFileCallback(private val listener: AbstractPhotoSyncTransferClient.DeleteFileListener?, private val accessToken: String?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error deleting file: "))
        listener?.onFileDeleteFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error deleting file: "))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                val errorMessage = "Error deleting file: ${response.message}"
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
                // With no token the failure is reported as DROPBOX_EXCEPTION_UNAUTHORIZED instead
                // of the HTTP code; for example, a 401 with an empty token becomes that constant,
                // while a 409 with a token stays 409.
                listener?.onFileDeleteFailure(
                    if (accessToken.isNullOrEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code, errorMessage
                )
                response.close()
                return
            }

            // string() reads the whole body, so the response can be closed right after, and
            // response.code stays readable for the error paths below.
            val json = JSONObject(response.body!!.string())
            response.close()

            if (json.optString("error_summary", "").isNotEmpty()) {
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + json.optString("error_summary"))
                listener?.onFileDeleteFailure(response.code, json.optString("error_summary"))
                return
            }

            listener?.onFileDeleteSuccess(0, "")

        } catch (e: JSONException) {
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error deleting file: "))
            listener?.onFileDeleteFailure(response.code, PhotoSyncApp.getExceptionMessage(e, "Error deleting file: "))
        }
    }
}
