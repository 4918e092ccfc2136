/*
 * Completes a B2 large file upload once the access token has been refreshed. The success callback
 * serialises fileId and the list of part SHA1s to JSON. It then POSTs that JSON to the
 * b2_finish_large_file API URL with the auth token. A 2xx body is parsed as a B2File and passed to
 * onFinishLargeFileSuccess, and every other outcome ends in onFinishLargeFileFailure. Nothing is
 * sent until onRefreshAccessTokenSuccess runs.
 */
package com.elsavo.photosync.services.backblaze

import java.io.IOException
import java.net.URL
import java.util.HashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class B2FinishLargeFileRefreshListener(
    private val listener: BackblazeRESTClient.IB2FinishLargeFileListener?,
    private val client: BackblazeRESTClient,
    private val fileId: String,
    private val partSha1Array: List<String>
) : BackblazeRESTClient.IB2RefreshAccessTokenListener {
    override fun onRefreshAccessTokenSuccess() {
        // Set parameters
        val parameters: MutableMap<String, String> = HashMap()

        // This call targets the API URL, where the download uses the download URL.
        val url = URL(client.apiUrlForFunction("b2_finish_large_file"))

        // Add header fields
        val headerFields: MutableMap<String, String> = HashMap()
        headerFields["Authorization"] = client.authToken

        val httpUrl = url.toHttpUrlOrNull()
        val urlBuilder = checkNotNull(httpUrl).newBuilder()

        // Set all request parameters
        for ((key, value) in parameters) {
            urlBuilder.addQueryParameter(key, value)
        }

        // Body parameters
        val b2FinishLargeFilesParams = B2FinishLargeFileParams()
        b2FinishLargeFilesParams.fileId = fileId
        // toMutableList makes a new list in the same order, so later changes to the caller's list
        // do not alter the body.
        b2FinishLargeFilesParams.partSha1Array = partSha1Array.toMutableList()

        val contentJson = client.kotlinJSONMapper.writeValueAsString(b2FinishLargeFilesParams)

        val mediaType = "application/json".toMediaTypeOrNull()
        val body = contentJson.toRequestBody(mediaType)

        val requestBuilder: Request.Builder = Request.Builder()
            .url(urlBuilder.build())
            .method("POST", body)


        for ((headerKey, headerValue) in headerFields) {
            requestBuilder.addHeader(headerKey, headerValue)
        }

        val requestObject: Request = requestBuilder.build()
        client.getRESTClient().newCall(requestObject).enqueue(object : Callback {
            // Transport failures, such as a lost connection or a cancelled call, pass the
            // IOException straight to the listener.
            override fun onFailure(call: Call, e: IOException) {
                listener?.onFinishLargeFileFailure(e)
            }
            override fun onResponse(call: Call, response: Response) {
                // On 2xx the body is parsed without runCatching, so a body that is not a valid
                // B2File throws from onResponse instead of reaching the listener; a null body is
                // reported as a failure.
                if (response.code in 200..299) {
                    // Success
                    response.body?.let { responseBody ->
                        val responseBodyString = responseBody.string()

                        // Parse the response
                        val file: B2File = client.kotlinJSONMapper.readValue(responseBodyString, B2File::class.java)
                        listener?.onFinishLargeFileSuccess(file)
                    } ?: listener?.onFinishLargeFileFailure(Exception("Error finishing large file upload"))
                } else {
                    // Failed
                    response.body?.let { responseBody ->
                        val responseBodyString = responseBody.string()
                        // Parse the response
                        val errorResponse: B2Error? = runCatching { client.kotlinJSONMapper.readValue(responseBodyString, B2Error::class.java) }.getOrNull()
                        // The failure carries the B2 error message when the body parses, and
                        // otherwise the generic text, which is also used when the body is null.
                        errorResponse?.let { errorObject ->
                            listener?.onFinishLargeFileFailure(Exception(errorObject.message))
                        } ?: listener?.onFinishLargeFileFailure(Exception("Error finishing large file upload"))
                    } ?: listener?.onFinishLargeFileFailure(Exception("Error finishing large file upload"))
                }
            }
        })
    }

    /**
     * When the refresh fails, the request is skipped entirely and the refresh exception is
     * forwarded.
     */
    override fun onRefreshAccessTokenFailure(exception: Exception) {
        listener?.onFinishLargeFileFailure(exception)
    }
}
