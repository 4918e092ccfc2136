/*
 * Handles the reply to a Box file lookup by parsing the JSON body and searching its entries for an
 * item named filename. The item must be of type "file" and have a parent id equal to the folder id
 * the client maps localpath to. A match is passed to onFoundFile, and when nothing matches
 * onFoundFile still runs, with an empty JSONObject. HTTP errors, Box error objects and unparseable
 * JSON go to onFileExistsFailure instead.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.PhotoSyncApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/*
* Implementation of the Callback used to handle the response on check if file exists
* */
internal class FileExistsCallback(
    private val listener: BoxRESTClient.FileExistsListener?,
    private val filename: String?,
    private val boxClient: BoxRESTClient,
    private val localpath: String?
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Failed to find file"))
        // A transport failure has no HTTP status, so -1 is reported.
        listener?.onFileExistsFailure(-1, "Failed to find file")
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        var responseJSON: JSONObject? = null
        if (!response.isSuccessful) {
            val errorString = "Failed to find file: " + response.message
            response.close()
            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errorString)
            listener?.onFileExistsFailure(response.code, errorString)
        } else {
            try {
                val body = response.body!!
                val jsonStr = body.string()
                // body.string() has already read the whole body, so the response can be closed
                // right after parsing.
                responseJSON = JSONObject(jsonStr)

                // Close connection to server
                response.close()
                // Box can answer with an object whose type is "error"; its status and message
                // fields are then forwarded as the failure code and text.
                if (responseJSON.optString("type") != "error") {
                    val entries = responseJSON.optJSONArray("entries")
                    var file = JSONObject()
                    if (entries.length() > 0) {
                        for (i in 0 until entries.length()) {
                            val obj = entries.optJSONObject(i)
                            // The name comparison ignores case, so "IMG_01.JPG" matches
                            // "img_01.jpg", and the first entry that passes all three checks wins.
                            if (obj.optString("name").equals(filename, ignoreCase = true)) {
                                if (obj.optString("type") == "file") {
                                    if (obj.optJSONObject("parent").optString("id") == boxClient.getFolderId(localpath)) {
                                        file = obj
                                        break
                                    }
                                }
                            }
                        }

                        // file is still the empty object here when no entry passed every check.
                        listener?.onFoundFile(file)
                    } else {
                        listener?.onFoundFile(file)
                    }
                } else {
                    Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + responseJSON.optString("message"))
                    listener?.onFileExistsFailure(responseJSON.optInt("status"), responseJSON.optString("message"))
                }
            } catch (e: JSONException) {
                Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Failed to find file"))
                // A malformed body is reported with -1 and a fixed message.
                listener?.onFileExistsFailure(-1, "Failed to find file")
            }
        }
    }

}
