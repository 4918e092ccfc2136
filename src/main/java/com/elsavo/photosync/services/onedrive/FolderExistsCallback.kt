/*
 * Interprets a folder-listing response and tells the listener whether a folder with the requested
 * name exists. On a match it builds a JSON result holding the filename, an id string made by
 * client.createFileIdJSONString and exists=true. With no match and no further page, it returns the
 * same shape with an empty id and exists=false. When a next link is present, it starts another
 * folderExists lookup with that link instead of answering. Transport, HTTP and parse errors are
 * all routed to onJSONObjectResponseFailure.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FolderExistsCallback(private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?,
                           private val filename: String,
                           private val client: OneDriveRESTClient) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot check folder existence: "))
        listener?.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                val responseBody = JSONObject(response.body!!.string())
                response.close()

                // A body without a value array is treated as a single item, so a one-item response
                // is checked the same way as a listing.
                val jsonFiles = responseBody.optJSONArray("value") ?: JSONArray().apply {
                    put(responseBody)
                }
                val nrOfFiles = jsonFiles.length()
                for (i in 0 until nrOfFiles) {
                    val singleFile = jsonFiles.getJSONObject(i)
                    // Both conditions are required, because the name filter used for ASCII names
                    // also matches files; the folder facet rules out a file that has the same
                    // name.
                    if (singleFile.optJSONObject("folder") != null && singleFile.optString("name", "") == filename) {
                        // folder exists
                        val fileInfo = JSONObject()
                        try {
                            fileInfo.put("filename", filename)
                            val fileId = singleFile.optString("id", "")
                            // The client combines the item id with the drive id from
                            // parentReference to form the id string stored in the result. A
                            // missing id or driveId becomes an empty string.
                            val collectionId = singleFile.optJSONObject("parentReference").optString("driveId", "")
                            fileInfo.put("id", client.createFileIdJSONString(fileId, collectionId))
                            fileInfo.put("exists", true)
                        } catch (e: JSONException) {
                            // ignoring json exception
                        }
                        listener?.onJSONObjectResponseSuccess(fileInfo)
                        return
                    }
                }

                // continue search on next page
                val nextUrl = if (responseBody.optString("@odata.nextLink", "").isNotEmpty()) responseBody.optString("@odata.nextLink") else null
                // Further pages are searched by passing the next link back as the path, and a path
                // beginning with http is requested as given.
                if (nextUrl != null) {
                    client.folderExists(responseBody.optString("@odata.nextLink"), filename, listener)
                } else {
                    // folder does not exist
                    val fileInfo = JSONObject()
                    try {
                        fileInfo.put("filename", filename)
                        fileInfo.put("id", "") // no collection id
                        fileInfo.put("exists", false)
                    } catch (e: JSONException) {
                        // ignoring json exception
                    }
                    listener?.onJSONObjectResponseSuccess(fileInfo)
                }
            } else {
                response.close()
                // For HTTP errors, the status code and reason phrase are passed through unchanged.
                listener?.onJSONObjectResponseFailure(response.code, response.message)
            }
        } catch (e: JSONException) {
            Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error creating folder check result: "))
            // Only successful bodies are parsed, so a parse error is reported with a success HTTP
            // code.
            listener?.onJSONObjectResponseFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
        }
    }
}
