/*
 * Interprets the HTTP reply to the UpdatePhoto JSON-RPC call and turns it into a single success or
 * failure call on the optional update listener.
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

class UpdatePhotoCallback(private val listener: ZenfolioRESTClient.UpdatePhotoListener?) : Callback {

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val respStr: String = response.body!!.string()
                val respJObj = JSONObject(respStr)
                response.close()
                // Success requires optString to yield the literal text "null"; a missing error key
                // gives an empty string and counts as failure.
                val error: String? = respJObj.optString("error")
                // check if there was an error
                if (error == "null") {
                    respJObj.optJSONObject("result")
                    listener?.onUpdatePhotoSuccess()
                } else {
                    // Here response.code is the HTTP code of a reply that succeeded at transport
                    // level; only the RPC error field signalled the failure.
                    listener?.onUpdatePhotoFailure(response.code, "Error updating photo")
                }
            } catch (e: JSONException) {
                listener?.onUpdatePhotoFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
            }
        } else {
            // Non-2xx HTTP replies pass their status code and message straight to the listener.
            listener?.onUpdatePhotoFailure(response.code, response.message)
            response.close()
        }
    }

    /**
     * Transport failures such as a lost connection have no HTTP status, so -1 is reported.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "No files found: "))
        listener?.onUpdatePhotoFailure(-1, PhotoSyncApp.getExceptionMessage(e, "No files found: "))
    }
}
