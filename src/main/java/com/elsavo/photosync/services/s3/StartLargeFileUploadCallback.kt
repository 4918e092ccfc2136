/*
 * Turns the response that starts a multipart upload into a parsed initiation result for the
 * listener, or a failure carrying the error document's message.
 */
package com.elsavo.photosync.services.s3

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StartLargeFileUploadCallback(private val listener: S3RESTClient.IInitiateMultipartUploadListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onInitiateMultipartUploadFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // Only 2xx bodies are parsed as an initiation result; other statuses go through the error
        // parser, and if that parse fails the fixed message is reported.
        if (response.code in 200..299) {
            response.body?.let { body ->
                val result = S3XMLParser.parseInitiateMultipartUploadResult(body.string())
                listener?.onInitiateMultipartUploadSuccess(result)
            }
        } else {
            response.body?.let { body ->
                val error = try { S3XMLParser.parseError(body.string()) } catch (e: java.io.IOException) { null }
                error?.let {
                    listener?.onInitiateMultipartUploadFailure(java.lang.Exception(it.message ?: "Error starting multipart upload"))
                    return
                }
                listener?.onInitiateMultipartUploadFailure(java.lang.Exception("Error starting multipart upload"))
            }
        }
    }
}
