/*
 * Handles the response of a OneDrive folder-listing request and tells the listener whether a file
 * named filename is present. Each page's "value" array is scanned for an exact name match. On a
 * hit the listener gets the file's id, built by client.createFileIdJSONString from the item and
 * drive ids, plus whether the remote size equals filesize. If a page has no match but carries an
 * @odata.nextLink, client.fileExists is called with that link, so the answer comes from a later
 * callback. Only when a page without a next link has no match is a not-found object reported.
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

/**
 * targetDir is used only in the failure log message, and filesize is the local size the remote
 * entry is compared against.
 */
class OneDriveRESTClientFileExistsCallback(
    private val targetDir: String,
    private val filename: String,
    private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?,
    private val client: OneDriveRESTClient,
    private val filesize: Long
) : Callback {

    /**
     * Transport errors report code -1. The listener gets only the exception text, while the log
     * also names the directory and file.
     */
    override fun onFailure(call: Call, e: IOException) {
        val errormessage = String.format("Cannot check file existence for path %1\$s and file name %2\$s: ", targetDir, filename)
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, errormessage))
        listener?.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                // The body is read fully into a string before parsing. A body that is not valid
                // JSON raises JSONException, which is caught at the end and reported with the HTTP
                // status code.
                val resultString = response.body!!.string()
                val jsonObj = JSONObject(resultString)
                response.close()

                val files: JSONArray? = jsonObj.optJSONArray("value")
                if (files != null) {
                    for (i in 0 until files.length()) {
                        val file: JSONObject = files.getJSONObject(i)
                        val name: String = file.optString("name", "")
                        // The comparison is exact and case-sensitive, so "IMG.jpg" does not match
                        // "img.jpg". The first matching entry on the page wins and ends the
                        // search.
                        if (name == filename) {
                            val json = JSONObject()
                            try {
                                json.put("filename", filename)
                                val fileId: String = file.optString("id", "")
                                val driveId: String = file.optJSONObject("parentReference").optString("driveId", "")
                                val fileJSONId = client.createFileIdJSONString(fileId, driveId)
                                json.put("id", fileJSONId)
                                json.put("exists", true)

                                // A missing size reads as 0, so such an entry counts as identical
                                // only when filesize is also 0. For example, a remote size of 2048
                                // against a filesize of 2048 gives identical true, while 2047
                                // gives false.
                                val fileSize = file.optLong("size", 0)
                                if (fileSize == filesize) {
                                    json.put("identical", true)
                                }
                                else {
                                    json.put("identical", false)
                                }
                            } catch (ignore: JSONException) {
                            }
                            // If a put fails, the partly filled object is still reported as
                            // success.
                            listener?.onJSONObjectResponseSuccess(json)
                            return
                        }
                    }
                    if (jsonObj.optString("@odata.nextLink", "").length > 0) {
                        // the listing is paged, we need to
                        // call the next link

                        client.fileExists(jsonObj.optString("@odata.nextLink"), filename, filesize, listener)
                        return
                    }

                    // A not-found result carries an empty id alongside exists false.
                    val json = JSONObject()
                    try {
                        json.put("filename", filename)
                        json.put("id", "")
                        json.put("exists", false)
                    } catch (ignore: JSONException) {
                    }
                    listener?.onJSONObjectResponseSuccess(json)
                }
            } else {
                response.close()
                // Non-2xx responses pass the HTTP status code and reason phrase straight to the
                // listener, without logging.
                listener?.onJSONObjectResponseFailure(response.code, response.message)
            }
        } catch (e: JSONException) {
            listener?.onJSONObjectResponseFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
        }
    }
}
