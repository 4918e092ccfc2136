/*
 * Handles the reply to the user-info request. On success it builds a small JSON of pref-* keys
 * from the first entry of the names array and gives it to the listener. On an error status it
 * reads the message and code from the error object. A 401 refreshes the token and repeats the
 * request; any other error is logged and reported as a failure. Transport errors and bodies that
 * are not JSON are reported with code -1.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class UserInfoCallback(
    private val listener: JSONObjectResponseListener?,
    private val client: GooglePlusRESTClient
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error in userInfo"))
        listener?.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in userInfo"))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is parsed before the status check. A body that is not JSON throws
            // JSONException, which is caught below and reported to the listener as a failure.
            val json = JSONObject(response.body!!.string())
            // The body string has already been read into json, so closing here loses nothing.
            response.close()
            if (!response.isSuccessful) {
                var statusText: String? = "Error in userInfo"
                // Without an error object, -1 and "Error in userInfo" are reported; with
                // {"error":{"code":401,"message":"x"}}, code 401 leads to a token refresh.
                var statusCode = -1
                try {
                    if (json.optJSONObject("error") != null) {
                        statusText = json.optJSONObject("error").optString("message")
                        statusCode = Integer.valueOf(json.optJSONObject("error").optString("code")!!)!!
                    }
                } catch (e: NullPointerException) {
                    // Ignore
                }

                // If token expired, update token and retry
                if ((statusCode == 401 || response.code == 401)
                    && client.updateToken(false) != null) {
                    // The same listener is passed on, and repeats happen only while updateToken
                    // returns non-null.
                    client.userInfo(listener)
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + json)
                    listener?.onJSONObjectResponseFailure(statusCode, statusText!!)
                }
            } else {
                // userinfo
                val userInfoJson = JSONObject()
                try {
                    // The quota keys are put first and always as 0, so they are present even if
                    // the name lookups below fail.
                    userInfoJson.put("pref-quota", 0)
                    userInfoJson.put("pref-quota-used", 0)
                    // A missing names array or first entry gives null and a NullPointerException,
                    // which is caught, leaving only the keys already put; a missing field becomes
                    // an empty string.
                    userInfoJson.put("pref-displayname", json.optJSONArray("names").optJSONObject(0).optString("displayName"))
                    userInfoJson.put("pref-familyname", json.optJSONArray("names").optJSONObject(0).optString("familyName"))
                    userInfoJson.put("pref-givenname", json.optJSONArray("names").optJSONObject(0).optString("givenName"))
                } catch (e: JSONException) {
                    // Ignore
                } catch (e: NullPointerException) {
                    // Ignore
                }
                // Success is reported even when some or all name keys are missing.
                listener?.onJSONObjectResponseSuccess(userInfoJson)
            }
        } catch (e: JSONException) {
            Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error in userInfo"))
            listener?.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in userInfo"))
        }
    }
}
