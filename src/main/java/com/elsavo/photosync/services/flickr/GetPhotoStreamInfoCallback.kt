/*
 * Handles an OkHttp reply to a Flickr photo listing. The body is read and the response closed
 * before the text is mapped to GetPhotosResult. The listener then gets either the parsed result or
 * a status code and message. An IO error, or a "fail" stat without a code, is reported with 400.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.IOException

class GetPhotoStreamInfoCallback(
    private val listener: FlickrRESTClient.GetPhotosListener,
    private val client: FlickrRESTClient
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener.onFailure(400, e.message ?: "getPhotos error")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let {
                val string = it.string()
                response.close()
                val result = client.kotlinJSONMapper.readValue(string, GetPhotosResult::class.java)
                // A 2xx reply can still fail here, because the stat field is checked after
                // parsing.
                if (result.stat == "fail") {
                    Logger.getLogger(FlickrRESTClient.TAG).error(PhotoSyncApp.logInfo + "getPhotos error " + result.code + ": " + result.message)

                    listener.onFailure(result.code ?: 400, result.message ?: "getPhotos error")
                } else {
                    listener.onSuccess(result)
                }
            }
        } else {
            response.close()
            listener.onFailure(response.code, response.message)
        }
    }
}
