/*
 * Parses the reply to a sites query into OneDriveFile entries, adds them to the caller's list, and
 * reports the list to the directory listener. Transport errors are logged and reported as -1.
 * Non-2xx replies pass on their HTTP code and message. Invalid JSON is reported with the reply's
 * code.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LoadSitesCallback(private val listener: OneDriveRESTClient.LoadDirectoryListener?, private val files: ArrayList<OneDriveFile>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot get folder contents"))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                // Only the body is closed here; the status code and message read next are fields
                // of the response and remain available.
                response.body?.close()
                if (listener != null) {
                    listener.onLoadDirectoryFailure(response.code, response.message)
                    return
                }
            } else {
                val responseBody = response.body!!
                val jsonData = JSONObject(responseBody.string())

                // A missing value array leaves the list unchanged, and success is still reported
                // with whatever entries it already held.
                if (jsonData.optJSONArray("value") != null) {
                    val fileArray: JSONArray = jsonData.optJSONArray("value")
                    val len = fileArray.length()
                    for (i in 0 until len) {
                        val fileObject = fileArray.optJSONObject(i)
                        val populatedFile = OneDriveFile(fileObject)
                        files.add(populatedFile)
                    }
                }

                // Success is reported only from the 2xx branch, after every element has been
                // appended.
                listener?.onLoadDirectorySuccess(files)
            }

        } catch (e: JSONException) {
            listener?.onLoadDirectoryFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))

        }

    }
}
