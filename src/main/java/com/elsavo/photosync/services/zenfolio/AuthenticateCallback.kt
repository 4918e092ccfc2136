/*
 * Turns the reply to an authentication request into a call on the optional listener. Transport
 * errors give code -1, and non-2xx statuses and bad JSON give the HTTP code. A parsed reply
 * succeeds only when its "error" field is JSON null, and then the "result" string is passed on as
 * the token.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Date

class AuthenticateCallback(private val authListener: ZenfolioRESTClient.ZenfolioAuthenticationListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error authenticating user: "))
        authListener?.onAuthorizeFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error authenticating user: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                // A null body skips this block, and the run branch reports "Empty response" with
                // the status code.
                response.body?.string()?.let { responseString ->
                    val json = JSONObject(responseString)
                    response.close()
                    // optString gives "null" only for a JSON null and "" for a missing key, so a
                    // reply without an "error" field counts as a failure.
                    if (json.optString("error") == "null") {
                        // The time passed along is the moment the reply is handled, in epoch
                        // milliseconds.
                        authListener?.onAuthorizeSuccess(json.optString("result"), Date().time)
                    } else {
                        authListener?.onAuthorizeFailure(response.code, "Error authenticating user")
                    }
                    // The body carries the auth token, so only the status code is logged
                    val logMessage = "Response code ${response.code}"
                    Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + logMessage)
                } ?: run {
                    authListener?.onAuthorizeFailure(response.code, "Empty response")
                }
            } catch (e: JSONException) {
                authListener?.onAuthorizeFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
            }
        } else {
            response.close()
            authListener?.onAuthorizeFailure(response.code, response.message)
        }
    }
}
