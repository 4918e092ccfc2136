/*
 * Works out whether the account is under the restricted API from the HTTP reply to a check request
 * and reports the answer to the listener. An error status of 403 means restricted. A success
 * status means not restricted. A 401 leads to a token refresh and a repeat of the check through
 * the client, and any other outcome is reported as a failure.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.googleplus.GooglePlusRESTClient.RestrictedApiListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class RestrictedApiCallback(
    private val listener: RestrictedApiListener,
    private val client: GooglePlusRESTClient
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error checking for sharedAlbums"))
        // -1 is reported because the request never produced an HTTP status.
        listener.onRestrictedApiFailure(-1)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // If the response has no body, none of the listener's methods is called.
            response.body?.let { body ->
                val json = JSONObject(body.string())
                response.close()
                if (!response.isSuccessful) {
                    // The JSON error code replaces the HTTP code and falls back to 403 when the
                    // error object has no code; for example, HTTP 400 with {"error":{"code":403}}
                    // ends as restricted.
                    var statusCode = response.code
                    try {
                        json.optJSONObject("error")?.let { errorJson ->
                            statusCode = errorJson.optInt("code", 403)
                        }
                    } catch (e: NullPointerException) {
                        // Ignore
                    }

                    // If token expired, update token and retry
                    if ((statusCode == 401 || response.code == 401)
                        && client.updateToken(false) != null) {
                        // The same listener is passed to the repeated check, so its result reaches
                        // the original caller; repeats continue only while updateToken returns
                        // non-null.
                        client.usesRestrictedApi_4_2025(listener)
                    } else if (statusCode == 403) {
                        // Access denied: restricted API in use
                        listener.onRestrictedApiSuccess(true)
                    } else {
                        // The HTTP code is reported here, not the code read from the JSON.
                        listener.onRestrictedApiFailure(response.code)
                    }

                } else {
                    // no restrictions in place
                    listener.onRestrictedApiSuccess(false)
                }
            }
        } catch (e: JSONException) {
            // A body that is not JSON is reported with the HTTP status.
            listener.onRestrictedApiFailure(response.code)
        }
    }
}
