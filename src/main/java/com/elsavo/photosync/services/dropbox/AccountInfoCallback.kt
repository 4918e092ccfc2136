/*
 * Turns the result of an account info request into one listener call. A transport error reports
 * -1. A non-2xx response reports its HTTP code, or the unauthorized code if there is no token. A
 * successful body is parsed as JSON and checked for an error_summary. Only then does
 * onAccountInfoSuccess receive the object. Errors are logged under the client's TAG before the
 * listener is told.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * OkHttp callback to account info requests
 *
 */
class AccountInfoCallback(listener: DropboxRESTClient.AccountInfoListener?, accessToken: String?) : Callback {
    /**
     * The listener is nullable; without one, outcomes are only logged.
     */
    private val listener: DropboxRESTClient.AccountInfoListener?
    private val accessToken: String?
    override fun onFailure(call: Call, e: IOException) {
        // Handle the error
        val message = PhotoSyncApp.getExceptionMessage(e, "Cannot get user info: ")
        // No HTTP response exists here, so -1 stands in as the status code.
        Logger.getLogger(DropboxRESTClient.Companion.TAG).error(PhotoSyncApp.getLogInfo() + message)
        if (listener != null) {
            listener.onAccountInfoFailure(-1, message)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            val message = "Cannot get user info: " + response.message
            Logger.getLogger(DropboxRESTClient.Companion.TAG).error(PhotoSyncApp.getLogInfo() + message)
            // Without an access token the failure is reported as an authorization problem
            if (listener != null) {
                // For example, a 401 with a non-empty token reports 401, while any failing code
                // with a null or empty token reports DROPBOX_EXCEPTION_UNAUTHORIZED.
                listener.onAccountInfoFailure(if (accessToken != null && !accessToken.isEmpty()) response.code else DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED, message)
            }
            response.close()
            return
        }
        try {
            // string() reads the whole body, so it must come before close; a missing body makes
            // the !! throw.
            val responseString = response.body!!.string()
            val json = JSONObject(responseString)

            // Close the response to release resources
            response.close()

            // Check for API level error
            val errorSummary = json.optString("error_summary", "")
            // A non-empty error_summary is an API-level error even though the HTTP status was
            // successful, so the code passed on is a 2xx code.
            if (errorSummary.length > 0) {
                Logger.getLogger(DropboxRESTClient.Companion.TAG).error(PhotoSyncApp.getLogInfo() + json.optString("error_summary"))
                if (listener != null) {
                    listener.onAccountInfoFailure(response.code, json.optString("error_summary"))
                }
                return
            }
            if (listener != null) {
                listener.onAccountInfoSuccess(json)
            }
        } catch (e: JSONException) {
            // A malformed response is reported as a failure
            Logger.getLogger(DropboxRESTClient.Companion.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot get user info: "))
            if (listener != null) {
                // A body that is not valid JSON is reported with the HTTP status code, which was
                // successful.
                listener.onAccountInfoFailure(response.code, PhotoSyncApp.getExceptionMessage(e, "Cannot get user info: "))
            }
        }
    } // end onResponse

    init {
        this.listener = listener
        this.accessToken = accessToken
    }
}
