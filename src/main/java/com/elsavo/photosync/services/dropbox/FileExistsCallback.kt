/*
 * Interprets the reply to an existence check for a remote path. A non-2xx reply counts as path not
 * found, or as DROPBOX_EXCEPTION_UNAUTHORIZED when no token was supplied. A 2xx reply whose JSON
 * carries error_summary or fails to parse is also a failure; otherwise the parsed metadata object
 * goes to onFileExistsSuccess. CreateFolderFileExistsListener uses this split to decide whether to
 * create the folder.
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

class FileExistsCallback(private val listener: DropboxRESTClient.FileExistsListener?, private val accessToken: String?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error checking for file: "))
        listener?.onFileExistsFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error checking for file: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // Non-2xx replies are reported without logging, and the message is always Path not
            // found whatever the body says.
            listener?.onFileExistsFailure(
                if (accessToken.isNullOrEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code, "Path not found")
            response.close()
            return
        }

        try {
            val json = JSONObject(response.body!!.string())
            response.close()

            if (json.optString("error_summary", "").isNotEmpty()) {
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + json.optString("error_summary"))
                listener?.onFileExistsFailure(response.code, json.optString("error_summary"))
                return
            }

            listener?.onFileExistsSuccess(json)

        } catch (ex: JSONException) {
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + "Error checking for file: " + ex.message)
            listener?.onFileExistsFailure(response.code, "Error checking for file: " + ex.message)

        }
    }
}
