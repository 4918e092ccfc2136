/*
 * Turns the result of an abort-multipart-upload request into listener calls. A transport
 * IOException or any non-2xx reply is reported as a failure. A 2xx reply closes the response and
 * reports success with the upload id. Error bodies are parsed as S3 error XML, and a generic
 * message is used when the XML has no message or parsing throws IOException.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AbortLargeFileUploadCallback(
    private val listener: WasabiRESTClient.IAbortMultipartUploadListener?,
    private val uploadId: String): Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onAbortMultipartUploadFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.close()
            listener?.onAbortMultipartUploadSuccess(uploadId)
        } else {
            // When the error reply has no body, no listener method is called.
            response.body?.let {
                val s = it.string()
                val error = try {
                    S3XMLParser.parseError(s)
                } catch (e: IOException) {
                    null
                }
                if (error != null) {
                    listener?.onAbortMultipartUploadFailure(Exception(error.message ?: "Error aborting multipart upload"))
                    return
                }

                listener?.onAbortMultipartUploadFailure(Exception("Error aborting multipart upload"))
            }
        }
    }

}
