/*
 * Reports the start of a multipart upload. A 2xx body is parsed into an InitiateMultipartUpload
 * result for the listener, while transport errors and other statuses become failures. For a
 * non-2xx status the error body is parsed when possible, and the fixed message is used otherwise.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StartLargeFileUploadCallback(private val listener: WasabiRESTClient.IInitiateMultipartUploadListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onInitiateMultipartUploadFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.body?.let { responseBody ->
                val result = S3XMLParser.parseInitiateMultipartUploadResult(responseBody.string())
                listener?.onInitiateMultipartUploadSuccess(result)
            }
            return
        }

        response.body?.let { responseBody ->
            val responseString = responseBody.string()
            // A parse IOException gives null, which leads to the generic failure message.
            val error = try { S3XMLParser.parseError(responseString) } catch (e: IOException) { null }
            if (error != null) {
                // Falls back to the generic text when the parsed error has no message.
                listener?.onInitiateMultipartUploadFailure(Exception(error.message ?: "Error starting multipart upload"))
            } else {
                listener?.onInitiateMultipartUploadFailure(Exception("Error starting multipart upload"))
            }
        }
    }
}
