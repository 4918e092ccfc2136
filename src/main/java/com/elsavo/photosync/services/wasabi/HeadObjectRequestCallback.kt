/*
 * Reports whether an object exists, along with its size and ETag, using the status and headers of
 * a HEAD request. A 404 is treated as a normal answer meaning the object is absent, not as a
 * failure. Other non-2xx statuses become failures, with a message parsed from any error body.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class HeadObjectRequestCallback(private val listener: WasabiRESTClient.IHeadObjectListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onHeadObjectFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing object is reported as a success with exists false, length 0 and an empty ETag,
        // so callers can tell "not there" apart from a request error.
        if (response.code == 404) {
            listener?.onHeadObjectSuccess(false, 0, "")
            return
        }

        if (response.code in 200..299) {
            // A missing Content-Length header defaults to "0", which gives a length of 0.
            val contentLength = response.header("Content-Length", "0")?.toLong() ?: 0L
            val etag = response.header("ETag", "") ?: ""
            listener?.onHeadObjectSuccess(true, contentLength, etag)
            return
        }

        response.body?.let { responseBody ->
            val responseString = responseBody.string()
            val error = try { S3XMLParser.parseError(responseString) } catch (e: IOException) { null }
            if (error != null) {
                listener?.onHeadObjectFailure(Exception(error.message))
            } else {
                listener?.onHeadObjectFailure(Exception("Error getting info for object"))
            }
        }
    }
}
