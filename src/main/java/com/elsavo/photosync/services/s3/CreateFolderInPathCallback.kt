/*
 * Reports the outcome of a folder-creation request to an optional folder listener. It follows the
 * same rules as CreateBucketCallback, including the same fallback failure text.
 */
package com.elsavo.photosync.services.s3

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CreateFolderInPathCallback(
    private val listener: S3RESTClient.ICreateFolderListener?
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onCreateFolderFailure(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            // use closes the response after the listener returns, and also if the listener throws.
            // A missing ETag becomes an empty string.
            response.use { listener?.onCreateFolderSuccess(it.header("ETag", "")!!) }
        } else {
            response.body?.string()?.let {
                var error: Error? = null
                try {
                    // A parse IOException is swallowed, leaving error null for the fallback
                    // branch.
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
