/*
 * Turns the HTTP result of completing a multipart upload into a success or failure call on the
 * optional listener. Transport errors pass straight through as failures, while response bodies are
 * read as text and handed to S3XMLParser, either as a completion result or as an error document
 * whose message becomes the failure's text.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FinishLargeFileUploadCallback(private val listener: WasabiRESTClient.ICompleteMultipartUploadListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onCompleteMultipartUploadFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // A 2xx status counts as success unless the body is an error document; otherwise the body
        // is parsed as a CompleteMultipartUpload result.
        if (response.code in 200..299) {
            response.body?.let { responseBody ->
                val text = responseBody.string()
                // A 200-range reply can still carry an error document, so the text is checked for
                // an Error element before it is parsed as a result; a 200 whose body holds <Error>
                // is reported as a failure, not a success.
                if (text.contains("<Error>")) {
                    // If the error document itself cannot be parsed, error becomes null and the
                    // generic message is used.
                    val error = try { S3XMLParser.parseError(text) } catch (e: IOException) { null }
                    listener?.onCompleteMultipartUploadFailure(Exception(error?.message ?: "Error completing multipart upload"))
                    return
                }
                val result = S3XMLParser.parseCompleteMultipartUploadResult(text)
                listener?.onCompleteMultipartUploadSuccess(result)
            }
            // Returning here keeps a 2xx reply out of the non-success branch below.
            return
        }

        response.body?.let { responseBody ->
            val responseString = responseBody.string()
            // For non-2xx statuses the body is tried as an error document, and a parse problem
            // falls back to the generic message.
            val error = try { S3XMLParser.parseError(responseString) } catch (e: IOException) { null }
            if (error != null) {
                listener?.onCompleteMultipartUploadFailure(Exception(error.message ?: "Error completing multipart upload"))
            } else {
                listener?.onCompleteMultipartUploadFailure(Exception("Error completing multipart upload"))
            }
        }
    }
}
