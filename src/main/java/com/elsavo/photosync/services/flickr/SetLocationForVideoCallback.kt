/*
 * Receives the HTTP reply to a request that sets a location on a video and reports to an optional
 * listener. onFailure follows a transport error, a non-successful HTTP status, or a parsed body
 * whose stat is fail; every other successful body gives onSuccess.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger

internal class SetLocationForVideoCallback(
    private val listener: FlickrRESTClient.VideoSetLocationListener?,
    private val client: FlickrRESTClient
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onFailure(400, e.message ?: "setLocation error")
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let { body ->
                val json = body.string()
                response.close()

                // Only stat, code and message of the mapped GetPhotosResult are used here.
                val result: GetPhotosResult = client.kotlinJSONMapper.readValue(json, GetPhotosResult::class.java)

                if ("fail" == result.stat) {
                    Logger.getLogger(FlickrRESTClient.TAG)
                        .error(PhotoSyncApp.logInfo + "setLocation error " + result.code + ": " + result.message)
                    // When the body has no code or message, 400 and a fixed text are reported.
                    listener?.onFailure(
                        result.code ?: 400,
                        result.message ?: "setLocation error"
                    )
                } else {
                    listener?.onSuccess()
                }
            }
        } else {
            response.close()
            listener?.onFailure(response.code, response.message)
        }
    }
}
