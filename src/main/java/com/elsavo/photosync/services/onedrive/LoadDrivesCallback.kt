/*
 * Parses the reply to a drives listing into OneDriveFile entries, appends them to a list supplied
 * by the caller, and reports that list to the directory listener. Transport errors are logged and
 * reported as -1. Non-2xx replies pass on their HTTP code and message. Bad JSON is reported with
 * the reply's code.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class LoadDrivesCallback(private val listener: OneDriveRESTClient.LoadDirectoryListener?, private val files: ArrayList<OneDriveFile>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot get folder contents"))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                response.close()
                if (listener != null) {
                    listener.onLoadDirectoryFailure(response.code, response.message)
                    return
                }
            } else {
                val responseBody = response.body!!
                val jsonData = JSONObject(responseBody.string())
                // A reply with no value array adds nothing, and the listener still receives the
                // list, which may be empty.
                if (jsonData.optJSONArray("value") != null) {
                    val fileArray = jsonData.optJSONArray("value")
                    val len = fileArray.length()
                    for (i in 0 until len) {
                        val fileObject = fileArray.optJSONObject(i)
                        // Each array element becomes one OneDriveFile; optJSONObject yields null
                        // for a non-object element, and that null is passed to the constructor as
                        // it is.
                        val populatedFile = OneDriveFile(fileObject)
                        files.add(populatedFile)
                    }
                }
            }
            if (listener != null) {
                listener.onLoadDirectorySuccess(files)
                return
            }
        } catch (e: JSONException) {
            listener?.onLoadDirectoryFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))

        }

    }
}
