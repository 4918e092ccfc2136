package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class CreateFolderCallback(private val listener: DropboxRESTClient.CreateFolderListener?, private val accessToken: String?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error creating folder: "))
        listener?.onCreateFolderFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error creating folder: "))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + "Error creating folder: ${response.message}")
                // With no token, 1401 is reported instead of the HTTP code.
                listener?.onCreateFolderFailure(if (accessToken.isNullOrEmpty()) 1401 else response.code, response.message)
                return
            }

            // The whole body is read into a string before the response is closed.
            val json = JSONObject(response.body!!.string())
            response.close()

            // A 2xx body can still carry error_summary. That is treated as failure, reported with
            // the HTTP status code.
            if (json.optString("error_summary", "").isNotEmpty()) {
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + json.optString("error_summary"))
                listener?.onCreateFolderFailure(response.code, json.optString("error_summary"))
                return
            }

            listener?.onCreateFolderSuccess(json)

        } catch (e: JSONException) {
        }
    }
}
