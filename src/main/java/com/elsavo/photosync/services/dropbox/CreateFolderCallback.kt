/*
 * Turns the asynchronous OkHttp result of a folder-creation request into calls on the optional
 * CreateFolderListener. Transport errors, non-2xx statuses, unparsable bodies and bodies carrying
 * error_summary are logged under DropboxRESTClient.TAG and end in onCreateFolderFailure. Only a
 * 2xx body that parses and lacks error_summary reaches onCreateFolderSuccess.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class CreateFolderCallback(private val listener: DropboxRESTClient.CreateFolderListener?, private val accessToken: String?) : Callback {
    /**
     * A transport failure has no HTTP status, so -1 is passed as the code.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error creating folder: "))
        listener?.onCreateFolderFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error creating folder: "))
    }

    override fun onResponse(call: Call, response: Response) {
        val jsonResponse: JSONObject
        if (response.isSuccessful) {
            try {
                val jsonstr = response.body!!.string()
                jsonResponse = JSONObject(jsonstr)
                response.close()
                // A 2xx reply can still report an error in its JSON, so a non-empty error_summary
                // counts as failure and is reported with the HTTP status.
                if (jsonResponse.optString("error_summary", "").isNotEmpty()) {
                    Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + jsonResponse.optString("error_summary"))
                    listener?.onCreateFolderFailure(response.code, jsonResponse.optString("error_summary"))
                    return
                }

                listener?.onCreateFolderSuccess(jsonResponse)
            } catch (e: JSONException) {
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error creating folder: "))
                listener?.onCreateFolderFailure(response.code, PhotoSyncApp.getExceptionMessage(e, "Error creating folder: "))
            }
        } else {
            val msg = "Error creating folder: " + response.message
            response.close()
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + msg)
            // With no access token the status is replaced by DROPBOX_EXCEPTION_UNAUTHORIZED, so
            // callers see an authorization problem rather than the raw code.
            listener?.onCreateFolderFailure(if (accessToken.isNullOrEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code, msg)
        }
    }
}
