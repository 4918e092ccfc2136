/*
 * Turns an OkHttp reply listing the sizes of a Flickr item into one source URL for the given
 * remote file, and hands that URL to the optional listener. The body is read to a string and the
 * response is closed before the client's Kotlin JSON mapper maps the text to GetSizesResult. A
 * "fail" stat, a non-2xx reply or an IO error each lead to onGetOriginalFailure. Any other parsed
 * reply leads to onGetOriginalSuccess.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.IOException

class GetOriginalCallback(
    private val listener: FlickrRESTClient.GetOriginalListener?,
    private val client: FlickrRESTClient,
    private val file: RemoteFile
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // An IO failure has no HTTP status, so 400 is passed as the code.
        listener?.onGetOriginalFailure(400, e.message ?: "getSizes error")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let {
                val string = it.string()
                response.close()
                val result = client.kotlinJSONMapper.readValue(string, GetSizesResult::class.java)
                if (result.stat == "fail") {
                    Logger.getLogger(FlickrRESTClient.TAG).error(PhotoSyncApp.logInfo + "photosets.create error " + result.code + ": " + result.message)

                    listener?.onGetOriginalFailure(result.code ?: 400, result.message ?: "getSizes error")
                } else {
                    var videoSourceUrl = ""
                    var photoSourceUrl = ""
                    var onlyVideoSourceUrl = ""

                    // Each matching entry overwrites the previous one, so the last listed match
                    // wins for each kind. A null label or media compares as an empty string and
                    // matches nothing.
                    result.sizes?.size?.let { sizes ->
                        for (size in sizes) {
                            if ((size.media ?: "") == "video") {
                                // A video entry counts only if one side is positive, so 0x0 is
                                // skipped and 640x0 is kept.
                                if (Math.max(size.height ?: 0, size.width ?: 0) > 0) {
                                    videoSourceUrl = size.source ?: ""
                                }
                            }

                            if ((size.label ?: "") == "Original") {
                                photoSourceUrl = size.source ?: ""
                            } else if ((size.label ?: "") == "Video Original") {
                                onlyVideoSourceUrl = size.source ?: ""
                            }
                        }
                    }

                    // A video prefers the "Video Original" source. A photo gets the "Original"
                    // source, which stays empty if no entry carries that label.
                    if (file.isVideo()) {
                        // Fall back to any sized video rendition when no "Video Original" is listed
                        if (onlyVideoSourceUrl.isEmpty()) {
                            onlyVideoSourceUrl = videoSourceUrl
                        }
                        listener?.onGetOriginalSuccess(onlyVideoSourceUrl)
                    } else {
                        listener?.onGetOriginalSuccess(photoSourceUrl)
                    }
                }
            }
        } else {
            response.close()
            listener?.onGetOriginalFailure(response.code, response.message)
        }
    }
}
