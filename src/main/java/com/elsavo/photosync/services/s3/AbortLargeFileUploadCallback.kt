/*
 * Turns the OkHttp result of an abort-multipart-upload request into calls on an optional abort
 * listener. A 2xx reply reports success with the upload id given at construction. Transport errors
 * and other statuses report failure.
 */
package com.elsavo.photosync.services.s3

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AbortLargeFileUploadCallback(
    private val listener: S3RESTClient.IAbortMultipartUploadListener?,
    private val uploadId: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onAbortMultipartUploadFailure(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            // The body is not read, so the response is closed before the listener runs.
            response.close()
            listener?.onAbortMultipartUploadSuccess(uploadId)
        } else {
            response.body?.string()?.let {
                var error: Error? = null
                try {
                    // A parse IOException is swallowed, which leaves error null so the generic
                    // message below is used.
                    error = S3XMLParser.parseError(it)
                } catch (ex: IOException) {
                }
                if (error != null) {
                    listener?.onAbortMultipartUploadFailure(Exception(error.message ?: "Error aborting multipart upload"))
                } else {
                    listener?.onAbortMultipartUploadFailure(Exception("Error aborting multipart upload"))
                }
            }
        }
    }
}
