/*
 * Turns the OkHttp reply to a Box user-info request into calls on UserInfoListener. Transport
 * errors give onUserInfoFailure with status -1. A received reply is parsed as JSON whatever its
 * HTTP status. If its type is anything other than "error", the whole object goes to
 * onUserInfoSuccess. An error object, or a body that is not JSON, leads to onUserInfoFailure.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class BoxRESTClientUserInfoCallback(private val listener: BoxRESTClient.UserInfoListener?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot get user info"))

        if (listener != null) {
            listener.onUserInfoFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot get user info"))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status is only logged, and the body is still parsed so that a JSON error
        // message in it can be reported.
        if (!response.isSuccessful) {
            val message = "Cannot get user info: " + response.message
            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + message)
        }

        try {
            var body = response.body
            val json = body!!.string()
            val responseJSON = JSONObject(json)

            response.close()

            val type = responseJSON.optString("type")
            if (type != "error") {
                if (listener != null) {
                    listener.onUserInfoSuccess(responseJSON)
                }
            } else {
                val message = responseJSON.optString("message")
                Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + message)
                if (listener != null) {
                    // The status comes from the JSON "status" field, and optInt gives 0 when that
                    // field is absent.
                    val statusCode = responseJSON.optInt("status")
                    val error = responseJSON.optString("message")
                    listener.onUserInfoFailure(statusCode, error)
                }
            }
        } catch (e: JSONException) {
            // Couldn't parse response
            val message = "Cannot get user info: " + e.message
            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + message)
            if (listener != null) {
                // A body that is not JSON is reported with the HTTP code and the parser's message.
                listener.onUserInfoFailure(response.code, message)
            }
        }
    }
}
