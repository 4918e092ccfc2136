/*
 * Handles the asynchronous HTTP reply to a photoset info request and turns it into a success or
 * failure call on an optional listener. A successful reply is read as text, closed, and mapped by
 * the client's JSON mapper into a PhotosetInfoResult. A stat of fail in that body still counts as
 * a failure and is logged.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger

internal class PhotosetInfoCallback(
    private val listener: FlickrRESTClient.PhotosetInfoListener?,
    private val client: FlickrRESTClient
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // A transport error has no HTTP status, so code 400 is reported with the exception text,
        // or a fixed text if that is null.
        listener?.onPhotosetInfoFailure(400, e.message ?: "photosets.getInfo error")
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let { body ->
                val json = body.string()
                response.close()

                val result: PhotosetInfoResult = client.kotlinJSONMapper.readValue(json, PhotosetInfoResult::class.java)

                if ("fail" == result.stat) {
                    Logger.getLogger(FlickrRESTClient.TAG)
                        .error(PhotoSyncApp.logInfo + "photosets.getInfo error " + result.code + ": " + result.message)
                    listener?.onPhotosetInfoFailure(
                        result.code ?: 400,
                        result.message ?: "photosets.getInfo error"
                    )
                } else {
                    listener?.onPhotosetInfoSuccess(result.photoset)
                }
            }
        } else {
            response.close()
            listener?.onPhotosetInfoFailure(response.code, response.message)
        }
    }
}
