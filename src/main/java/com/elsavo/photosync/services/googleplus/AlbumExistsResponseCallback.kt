/*
 * Turns the HTTP reply to an album-existence check into a call on an AlbumExistsListener. A
 * network failure, or a body that is not JSON, is reported as a failure with code -1. For an error
 * reply, the message and code come from the body's "error" object. A 401 makes the client refresh
 * its token and run the same check again, so the listener hears from the retried request instead
 * of this one.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class AlbumExistsResponseCallback(
    private val listener: GooglePlusRESTClient.AlbumExistsListener?,
    private val client: GooglePlusRESTClient,
    private val localpath: String,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG).error(
            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                e,
                "Error in albumExists"
            )
        )
        listener?.onAlbumExistsFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in albumExists"))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is parsed before the status is checked, so even a successful reply must
            // carry JSON; otherwise the JSONException branch reports a failure.
            val responseStr = response.body!!.string()
            val json = JSONObject(responseStr)

            response.close()
            if (response.isSuccessful) {
                listener?.onAlbumExistsSuccess()
            } else {
                var errorString = "Error in albumExists"
                var statusCode = -1
                try {
                    // For a body such as {"error":{"code":401,"message":"..."}}, statusCode
                    // becomes 401 and the message replaces the default text.
                    if (null != json.optJSONObject("error")) {
                        errorString = json.optJSONObject("error").optString("message")
                        statusCode = json.optJSONObject("error").optString("code").toInt()
                    }
                } catch (e: NullPointerException) {
                }
                if (statusCode == 401 || response.code == 401) {
                    // The check is retried only when updateToken returns non-null; a null result
                    // falls through to logging and a failure with the code found so far.
                    if (client.updateToken(false) != null) {

                        client.albumExists(localpath, listener)
                        return
                    }
                }
                Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.logInfo + json)
                listener?.onAlbumExistsFailure(statusCode, errorString)
            }
        } catch (e: JSONException) {
            Logger.getLogger(GooglePlusRESTClient.TAG).error(
                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                    e,
                    "Error in albumExists"
                )
            )
            listener?.onAlbumExistsFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in albumExists"))
        }
    }
}
