/*
 * Turns a LoadPhotoSet response into a list of ZenfolioFile objects, one per entry of the result's
 * Photos array, each tagged with the account display name and the set title. It then starts a new
 * thread that appends the set's RAW files from client.loadRawFiles. That thread replaces
 * RemoteFileHelper.currentFolderContent with the combined list and passes the list to the
 * listener. Success is therefore reported from that thread, while the failures below are reported
 * directly from the OkHttp callback.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteDirectoryLoadException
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
 * Callback when loading of files for a given gallery has succeeded
 * (and provides the JSON list of files)
 *
 */
class ZenfolioGalleryCallback(
    private val listener: ZenfolioRESTClient.LoadDirectoryListener?,
    private val client: ZenfolioRESTClient,
    private val localpath: String
) : Callback {

    /**
     * Network errors carry -1 as the status code.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "No files found: "))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "No files found: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val responseBody = response.body!!.string()
                val jObj = JSONObject(responseBody)
                response.close()

                // optString yields "null" only when the error field holds an explicit JSON null. A
                // missing field gives an empty string and is treated as a failure.
                if (jObj.optString("error") == "null") {
                    val files = java.util.ArrayList<ZenfolioFile>()

                    val albumObj = jObj.optJSONObject("result")
                    if (albumObj != null) {
                        // A result without a Photos array gives an empty photo list, which still
                        // goes on to the RAW lookup.
                        val filesJson = albumObj.optJSONArray("Photos") ?: JSONArray()
                        for (i in 0 until filesJson.length()) {
                            val obj = filesJson.optJSONObject(i)
                            val f = ZenfolioFile(
                                obj,
                                "Zenfolio-" + client.displayName,
                                albumObj.optString("Title", "")
                            )
                            files.add(f)
                        }

                        val loadRawFiles = Runnable {
                            // loads the RAW files of the photo set as well
                            try {
                                // Dropping the two characters of the "G:" prefix gives the same
                                // set id the request used.
                                val photosetId = localpath.substring(2)
                                // A RemoteDirectoryLoadException here is swallowed, so the photos
                                // are still reported without RAW files.
                                val rawFiles = client.loadRawFiles(photosetId)
                                for (raw in rawFiles) {
                                    files.add(raw as ZenfolioFile)
                                }
                            } catch (e1: RemoteDirectoryLoadException) {
                                // don't fail on loading RAW files
                            }

                            RemoteFileHelper.currentFolderContent.clear()
                            RemoteFileHelper.currentFolderContent.addAll(files)

                            listener?.onLoadDirectorySuccess(files)
                        }

                        Thread(loadRawFiles).start()
                    } else {
                        // A missing result object fails even though the HTTP status was
                        // successful.
                        listener?.onLoadDirectoryFailure(response.code, "No files found")
                    }
                } else {
                    listener?.onLoadDirectoryFailure(response.code, "No files found")
                }
            } catch (je: JSONException) {
                listener?.onLoadDirectoryFailure(response.code, PhotoSyncApp.getExceptionMessage(je, ""))
            }
        } else {
            response.close()
            listener?.onLoadDirectoryFailure(response.code, response.message)
        }
    }
}
