/*
 * Handles the OkHttp response to a request for an upload part URL. A 2xx body is parsed into
 * B2GetUploadPartUrlResponse and passed to onUploadPartUrlSuccess, and every other outcome goes to
 * onUploadPartUrlFailure. The class keeps no state besides the listener and the client, whose JSON
 * mapper does the parsing.
 */
package com.elsavo.photosync.services.backblaze

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class B2GetUploadPartUrlCallback(private val listener: BackblazeRESTClient.IB2GetUploadPartUrlListener?,
                                          private val client: BackblazeRESTClient) : Callback {
    /**
     * Transport failures forward the IOException unchanged.
     */
    override fun onFailure(call: Call, e: IOException) {
        listener?.onUploadPartUrlFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // The success body is parsed outside runCatching, so malformed JSON throws from onResponse
        // instead of calling the listener.
        if (response.code in 200..299) {
            // Success
            response.body?.let { responseBody ->
                val responseBodyString = responseBody.string()
                // Parse the response
                val getUploadPartUrlResponse: B2GetUploadPartUrlResponse = client.kotlinJSONMapper.readValue(responseBodyString, B2GetUploadPartUrlResponse::class.java)
                listener?.onUploadPartUrlSuccess(getUploadPartUrlResponse)
            } ?: run {
                listener?.onUploadPartUrlFailure(Exception("Error getting partial upload url"))
            }
        } else {
            // Failed
            response.body?.let { responseBody ->
                val responseBodyString = responseBody.string()
                // Parse the response
                val errorResponse: B2Error? = runCatching { client.kotlinJSONMapper.readValue(responseBodyString, B2Error::class.java) }.getOrNull()
                // The failure exception carries the B2 error code, not the message that the other
                // B2 calls pass on; an unparsable body falls back to the generic text.
                errorResponse?.let { errorObject ->
                    listener?.onUploadPartUrlFailure(Exception(errorObject.code))
                } ?: listener?.onUploadPartUrlFailure(Exception("Error getting partial upload url"))
            } ?: run {
                listener?.onUploadPartUrlFailure(Exception("Error getting partial upload url"))
            }
        }
    }
}
