/*
 * Reports the outcome of a create-bucket request to an optional folder listener. A 2xx reply
 * passes the reply's ETag to success. Any other status, or a transport error, goes to failure.
 */
package com.elsavo.photosync.services.s3

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CreateBucketCallback(
    private val listener: S3RESTClient.ICreateFolderListener?
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onCreateFolderFailure(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            // The ETag defaults to an empty string when the header is missing. The listener runs
            // before the response is closed.
            listener?.onCreateFolderSuccess(response.header("ETag", "")!!)
            response.close()
        } else {
            response.body?.string()?.let {
                var error: Error? = null
                try {
                    // A parse IOException is swallowed, so the fixed bucket message below is used
                    // instead.
                    error = S3XMLParser.parseError(it)
                } catch (ex: IOException) {
                }
                if (error != null) {
                    listener?.onCreateFolderFailure(Exception(error.message))
                } else {
                    listener?.onCreateFolderFailure(Exception("Error creating bucket"))
                }
            }
        }
    }
}
