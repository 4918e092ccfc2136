/*
 * Handles an OkHttp reply to a Flickr user lookup. It maps the body to UserResult and passes it to
 * the UserIDListener, or passes a status code and message on failure. The body is read to a string
 * and the response closed before parsing. An IO error, or a "fail" stat without a code, is
 * reported as 400.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.IOException

class GetUserIdCallback(
    private val listener: FlickrRESTClient.UserIDListener,
    private val client: FlickrRESTClient
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener.onFailure(400, e.message ?: "getUserId error")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let {
                val string = it.string()
                response.close()
                val result = client.kotlinJSONMapper.readValue(string, UserResult::class.java)
                if (result.stat == "fail") {
                    Logger.getLogger(FlickrRESTClient.TAG).error(PhotoSyncApp.logInfo + "getUserId error " + result.code + ": " + result.message)

                    listener.onFailure(result.code ?: 400, result.message ?: "getUserId error")
                } else {
                    listener.onSuccess(result)
                }
            }
        } else {
            // The code and message are read while the response is still open, and the response is
            // closed only after the listener returns.
            listener.onFailure(response.code, response.message)
            response.close()
        }
    }
}
