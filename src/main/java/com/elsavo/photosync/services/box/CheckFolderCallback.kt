/*
 * Turns the OkHttp reply to a folder lookup into one CheckFolderListener call. Transport errors
 * report status -1, and non-2xx replies report the HTTP code. A 2xx reply is parsed as JSON, and a
 * body whose type is "error" still counts as a failure, using the status and message from the
 * body.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class CheckFolderCallback(private val listener: BoxRESTClient.CheckFolderListener?) : Callback {
    /**
     * This fires when there is no HTTP response at all, so there is no code to report and -1
     * stands in.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Failed to find directory"))
        listener?.onCheckFolderFailure(-1, "Failed to find directory")
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            val errorText = "Failed to find directory: " + response.message
            response.close()
            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errorText)
            listener?.onCheckFolderFailure(response.code, errorText)
        } else {
            try {
                val responseText = response.body!!.string()
                val responseObj = JSONObject(responseText)
                response.close()
                // A 2xx reply can still carry a Box error object, so the body's type decides. A
                // body with no type field counts as success and is passed on whole.
                if (responseObj.optString("type") != "error") {
                    listener?.onCheckFolderSuccess(responseObj)
                } else {
                    Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + responseObj.optString("message"))
                    listener?.onCheckFolderFailure(responseObj.optInt("status"), responseObj.optString("message"))
                }
            } catch (e: JSONException) {
                // When the body is not valid JSON, the failure carries the HTTP code of the
                // otherwise successful response.
                val errorText = "Failed to find directory: " + e.message
                Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errorText)
                listener?.onCheckFolderFailure(response.code, errorText)
            }
        }
    }
}
