/*
 * Handles the response to a folder listing request by building a ZenfolioFile for each entry of
 * the result's Elements array and keeping only the directories. It replaces
 * RemoteFileHelper.currentFolderContent with them and passes the same list to the listener on the
 * OkHttp callback thread. Errors from the network, the HTTP status, the service's error field or
 * JSON parsing go to onLoadDirectoryFailure instead.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Callback method when loading of files and directories for a given parent directory
 * has succeeded
 *
 */
class ZenfolioLoadDirectoriesCallback(
    private val listener: ZenfolioRESTClient.LoadDirectoryListener?,
    private val client: ZenfolioRESTClient
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error loading directory: "))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error loading directory: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val responseBody = response.body!!.string()
                val jObj = JSONObject(responseBody)
                response.close()

                // Only an explicit JSON null in the error field counts as success, because
                // optString turns it into "null" while a missing field becomes an empty string.
                if (jObj.optString("error") == "null") {
                    val files = java.util.ArrayList<ZenfolioFile>()

                    val folderObj = jObj.optJSONObject("result")
                    // Unlike the gallery callback, this one does not treat a missing result or
                    // Elements array as an error: the listener gets an empty list.
                    if (folderObj != null) {
                        val filesJson = folderObj.optJSONArray("Elements") ?: JSONArray()
                        for (i in 0 until filesJson.length()) {
                            val obj = filesJson.optJSONObject(i)
                            val f = ZenfolioFile(
                                obj,
                                "Zenfolio-" + client.displayName,
                                folderObj.optString("Title", "")
                            )
                            // Photos and other non-directory elements are dropped, so the list and
                            // the shared folder content hold folders only.
                            if (f.isDirectory) {
                                files.add(f)
                            }
                        }
                    }

                    RemoteFileHelper.currentFolderContent.clear()
                    RemoteFileHelper.currentFolderContent.addAll(files)

                    listener?.onLoadDirectorySuccess(files)
                } else {
                    listener?.onLoadDirectoryFailure(response.code, "Error loading directory")
                }
            } catch (je: JSONException) {
                listener?.onLoadDirectoryFailure(response.code, PhotoSyncApp.getExceptionMessage(je, ""))
            }
        } else {
            listener?.onLoadDirectoryFailure(response.code, response.message)
            response.close()
        }
    }
}
