/*
 * Relays the asynchronous OkHttp result of an authorization-code request to an optional JSON
 * listener. A transport error is logged and reported with code -1. A 2xx body is parsed into a
 * JSONObject and passed on as success. Any other status, or a body that is missing or not JSON,
 * becomes a failure carrying the HTTP code.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class AuthorizationCodeCallback(
    private val listener: JSONObjectResponseListener?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // The error is logged with the app's log prefix first, then the listener, which may be
        // null, gets the same message text.
        Logger.getLogger(OneDriveRESTClient.TAG).error(
            PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                e, "Cannot request authorization code: "
            )
        )
        listener?.onJSONObjectResponseFailure(
            -1,
            PhotoSyncApp.getExceptionMessage(e, "Cannot request authorization code: ")
        )
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                // The body is read fully into a string before the close below; a null body throws
                // here and lands in the NullPointerException branch.
                val json = JSONObject(response.body!!.string())
                // The response is closed right after reading so its connection is released before
                // the listener's code runs.
                response.close()
                listener?.onJSONObjectResponseSuccess(json)
            } else {
                response.close()
                listener?.onJSONObjectResponseFailure(response.code, response.message)
            }
        } catch (ex: JSONException) {
            // The code is the real HTTP status, so a 200 with malformed JSON reaches the failure
            // path as 200, not -1.
            listener?.onJSONObjectResponseFailure(
                response.code, PhotoSyncApp.getExceptionMessage(ex, "")
            )
        } catch (ex: NullPointerException) {
            listener?.onJSONObjectResponseFailure(
                response.code, PhotoSyncApp.getExceptionMessage(ex, "")
            )
        }
    }
}
