/*
 * Reads one page of a folder listing and reports whether a given file name appears on it, together
 * with that file's size. When the name is not on the page, it hands the next-page link back to
 * client.fileInfo, so a lookup can span several requests before the listener hears a final result.
 * The listener gets exactly one outcome per callback: found, not found, or failure.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class FileInfoCallback(private val targetDir: String,
                       private val fileName: String,
                       private val listener: AbstractPhotoSyncTransferClient.FileInfoListener,
                       private val client: OneDriveRESTClient) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, String.format("Cannot check file existence for path %1\$s and file name %2\$s: ", targetDir, fileName)))
        listener.onFileInfoFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                // The whole body is parsed as JSON before the response is closed. A body that is
                // not valid JSON throws JSONException, which is caught below and reported as a
                // failure.
                val responseBody = JSONObject(response.body!!.string())
                response.close()

                // search for file
                var jsonFiles = responseBody.optJSONArray("value")
                if (jsonFiles != null) {
                    // normal http response with file list
                    for (i in 0 until jsonFiles.length()) {
                        val oneFile = jsonFiles.getJSONObject(i)
                        // Names must match exactly, including case. An entry without a name reads
                        // as empty and so never matches a non-empty fileName. The first match
                        // wins, and its size is reported, or 0 when the size field is absent.
                        if (oneFile.optString("name", "") == fileName) {
                            listener.onFileInfo(true, oneFile.optLong("size", 0L))
                            return
                        }
                    }
                    // continue search on next page
                    val nextUrl = if (responseBody.optString("@odata.nextLink", "").isNotEmpty()) responseBody.optString("@odata.nextLink") else null
                    if (nextUrl != null) {
                        client.fileInfo(fileName, nextUrl, listener)
                    } else {
                        listener.onFileInfo(false, 0L)
                    }
                }
            } else {
                response.close()
                listener.onFileInfoFailure(Exception(response.message))
                return
            }
        } catch (e: JSONException) {
            listener.onFileInfoFailure(e)
        }
    }
}
