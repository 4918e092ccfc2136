/*
 * Parses the reply to the root folder request. When the HTTP call succeeds and the JSON has a null
 * "error" and an object "result", the result's numeric "Id" is passed as a string to
 * onRootDirectorySuccess. Every other outcome goes to onRootDirectoryFailure: transport errors
 * with -1, HTTP errors with the status line, and JSON errors with the exception text.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

// zenfolio get root folder callback
class ZenfolioRootFolderCallback(private val listener: ZenfolioRESTClient.RootDirectoryListener?) : Callback {
    /**
     * No HTTP status exists for a transport failure, so -1 is used, and the same message is
     * logged.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error loading directory: "))
        listener?.onRootDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error loading directory: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            listener?.onRootDirectoryFailure(response.code, response.message)
            response.close()
            return
        }
        try {
            val jsonData = response.body!!.string()
            val jObject = JSONObject(jsonData)
            response.close()
            // Only a JSON-null "error" proceeds. Any other error value, or a missing "result",
            // is reported to the listener as a failure.
            if (jObject.optString("error").equals("null")) {
                val jResult = jObject.optJSONObject("result")
                if (jResult != null) {
                    // optLong returns 0 when "Id" is missing or not numeric, so success can carry
                    // "0".
                    val id = jResult.optLong("Id").toString()
                    listener?.onRootDirectorySuccess(id)
                    return
                }
            }
            // Reached for a non-null error or a missing result; in the second case the error text
            // passed on is "null".
            listener?.onRootDirectoryFailure(response.code, jObject.optString("error"))
        } catch (e: JSONException) {
            listener?.onRootDirectoryFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
        }
    }
}
