/*
 * Reports the OkHttp reply to a bucket creation request, enqueued by CreateBucketRefreshListener,
 * to the optional folder listener. A 2xx reply yields the created bucket's name, and any other
 * outcome yields an exception carrying the server's error message or a fixed fallback text.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2CreateFolderListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CreateBucketCallback(
    private val listener: IB2CreateFolderListener?,
    private val b2RestClient: BackblazeRESTClient
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onCreateFolderFailure(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Uses the same inclusive 200 to 299 success range as authorization.
        if (response.code >= 200 && response.code <= 299) {
            response.body?.let {
                val bucket = b2RestClient.kotlinJSONMapper.readValue(
                    it.string(), B2Bucket::class.java
                )
                // bucketName is asserted non-null, so a 2xx body lacking it throws here instead of
                // notifying the listener.
                listener?.onCreateFolderSuccess(bucket.bucketName!!)
            } ?: run {
                listener?.onCreateFolderFailure(Exception("Error creating bucket"))
            }
        } else {
            // runCatching turns any parse failure of the error body into null, which falls through
            // to the fixed fallback text.
            response.body?.let { body ->
                val error = runCatching { b2RestClient.kotlinJSONMapper.readValue(
                    body.string(), B2Error::class.java
                ) }.getOrNull()
                error?.let {
                    // Unlike authorization, the B2Error message field, not its code, becomes the
                    // exception text.
                    listener?.onCreateFolderFailure(Exception(error.message))
                } ?: run {
                    listener?.onCreateFolderFailure(Exception("Error creating bucket"))
                }
            } ?: run {
                listener?.onCreateFolderFailure(Exception("Error creating bucket"))
            }
        }
    }
}
