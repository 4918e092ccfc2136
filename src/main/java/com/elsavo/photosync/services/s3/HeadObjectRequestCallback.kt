/*
 * Turns the response of an object metadata request into an existence check for the listener: found
 * with size and ETag, missing, or failed.
 */
package com.elsavo.photosync.services.s3

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class HeadObjectRequestCallback(private val listener: S3RESTClient.IHeadObjectListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onHeadObjectFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // A 404 is not an error here; it reports that the object does not exist, with size 0 and
        // an empty ETag.
        if (response.code == 404) {
            listener?.onHeadObjectSuccess(false, 0, "")
            return
        } else if (response.code in 200..299) {
            // A missing Content-Length header falls back to 0.
            val size = response.header("Content-Length", "0")?.toLong() ?: 0
            val eTag = response.header("ETag", "") ?: ""
            listener?.onHeadObjectSuccess(true, size, eTag)
            return
        }

        response.body?.let { body ->
            val error = try { S3XMLParser.parseError(body.string()) } catch (e: IOException) { null }
            error?.let {
                listener?.onHeadObjectFailure(java.lang.Exception(it.message))
                return
            }
            listener?.onHeadObjectFailure(java.lang.Exception("Error getting info for object"))
        }
    }
}
