/*
 * Turns the HTTP reply to a LoadPrivateProfile call into one listener callback. Network failures
 * report status -1, and non-2xx replies report the HTTP code and message. A 2xx reply is parsed as
 * JSON and judged by its error field.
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

class LoadPrivateProfileCallback(private val listener: ZenfolioRESTClient.PrivateProfileListener?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        val logger = Logger.getLogger(ZenfolioRESTClient.TAG)
        logger.error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error getting private profile: "))

        if (listener != null) {
            listener.onPrivateProfileFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error getting private profile: "))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                val json = JSONObject(response.body!!.string())
                response.close()

                // org.json reads a JSON null error as "null", so {"result":{...},"error":null}
                // succeeds. A missing error key reads as "" and takes the failure branch.
                if (json.optString("error") == "null") {
                    if (listener != null) {
                        listener.onPrivateProfileSuccess(json.optJSONObject("result"))
                    }
                } else {
                    if (listener != null) {
                        listener.onPrivateProfileFailure(response.code, "Cannot load profile")
                    }
                }
            } else {
                response.close()
                if (listener != null) {
                    listener.onPrivateProfileFailure(response.code, response.message)
                }
            }

        } catch (ex: JSONException) {
            // Reached when the body is not valid JSON; response.code is still readable after
            // close.
            if (listener != null) {
                listener.onPrivateProfileFailure(response.code, PhotoSyncApp.getExceptionMessage(ex, ""))
            }
        }

    }

}
