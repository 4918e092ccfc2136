/*
 * Turns the HTTP reply to a folder-listing call into one LoadDirectoryListener callback. Network
 * failures report status -1, and non-2xx replies report the HTTP code and message. A 2xx reply is
 * parsed as JSON, and its result array is passed on when the error field is null.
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

class LoadDirectoriesCallback(private val listener: ZenfolioRESTClient.LoadDirectoryListener?, private val client: ZenfolioRESTClient) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        val logger = Logger.getLogger(ZenfolioRESTClient.TAG)
        logger.error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error getting directories: "))

        if (listener != null) {
            listener.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error getting directories: "))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                val json = JSONObject(response.body!!.string())
                response.close()

                // Success needs an explicit JSON null error, which org.json reads as "null"; a
                // missing key reads as "" and fails. optJSONArray gives null if result is absent
                // or not an array.
                if (json.optString("error") == "null") {
                    if (listener != null) {
                        listener.onLoadDirectorySuccess(json.optJSONArray("result"))
                    }
                } else {
                    if (listener != null) {
                        listener.onLoadDirectoryFailure(response.code, "Cannot load directories")
                    }
                }
            } else {
                // On this path the listener is called before the response is closed.
                if (listener != null) {
                    listener.onLoadDirectoryFailure(response.code, response.message)
                }
                response.close()
            }

        } catch (ex: JSONException) {
            if (listener != null) {
                // Reached when the body is not valid JSON; the status passed is the reply's HTTP
                // code.
                listener.onLoadDirectoryFailure(response.code, PhotoSyncApp.getExceptionMessage(ex, ""))
            }
        }

    }

}
