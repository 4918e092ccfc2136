/*
 * After the client refreshes its access token, this listener posts one b2_start_large_file request
 * carrying the bucket id, file name and content type. It parses a 2xx answer into a B2File and
 * hands it to the listener's success method. Transport errors, failed refreshes and error answers
 * all reach onStartLargeFileFailure, using the server's error message when one can be parsed. The
 * request is sent once, with no retries or paging.
 */
package com.elsavo.photosync.services.backblaze

import java.io.IOException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class B2StartLargeFileRefreshListener(
    private val listener: BackblazeRESTClient.IB2StartLargeFileListener?,
    private val client: BackblazeRESTClient,
    private val bucketId: String?,
    private val fileName: String?,
    private val contentType: String?
) : BackblazeRESTClient.IB2RefreshAccessTokenListener {
    /**
     * If the token refresh fails, no request is sent and the failure goes straight to the
     * listener.
     */
    override fun onRefreshAccessTokenFailure(e: Exception) {
        if (listener != null) {
            listener.onStartLargeFileFailure(e)
        }
    }

    /**
     * Runs only after a successful refresh, so the Authorization header carries the current token.
     */
    override fun onRefreshAccessTokenSuccess() {
        val urlParameters = HashMap<String, String>()

        // Construct full URL
        val url = URL(client.apiUrlForFunction("b2_start_large_file"))

        // Set headers
        val headers = HashMap<String, String>()
        headers["Authorization"] = client.authToken

        // Add URL parameters
        val b: HttpUrl.Builder = url.toHttpUrlOrNull()!!.newBuilder()
        for (key in urlParameters.keys) {
            b.addQueryParameter(key, urlParameters[key])
        }
        val fullUrl = b.build()


        // Create start large file request
        val startLargeFileRequest = B2StartLargeFileParams()
        // The three values are copied as given, including nulls, into the JSON body.
        startLargeFileRequest.bucketId = bucketId
        startLargeFileRequest.fileName = fileName
        startLargeFileRequest.contentType = contentType

        // Perform request
        val requestBody: RequestBody = client.kotlinJSONMapper.writeValueAsString(startLargeFileRequest).toRequestBody("application/json".toMediaTypeOrNull())
        val b2 = Request.Builder()
                .url(fullUrl)
                .method("POST", requestBody)
        for ((key, value) in headers) {
            b2.addHeader(key, value)
        }
        val callback: Callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (listener != null) {
                    listener.onStartLargeFileFailure(e)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.code >= 200 && response.code <= 299) {
                    val responseData = response.body?.string()
                    if ( responseData != null ) {
                        // The parsed B2File is passed on whole; the listener picks the fields it
                        // needs from it.
                        val file: B2File = client.kotlinJSONMapper.readValue(responseData, B2File::class.java)
                        // With no listener there is nothing to notify, and the failure call below
                        // is also skipped by its null check.
                        if (listener != null) {
                            listener.onStartLargeFileSuccess(file)
                            return
                        }
                    }
                    listener?.onStartLargeFileFailure(java.lang.Exception("Error starting large file upload"));
                } else {
                    val responseData = response.body?.string()
                    if ( responseData != null ) {
                        // runCatching turns an unparsable error body into null, so the generic
                        // message below is sent instead of an exception escaping from onResponse.
                        val errorResponse: B2Error? = runCatching { client.kotlinJSONMapper.readValue(responseData, B2Error::class.java) }.getOrNull()
                        if (errorResponse != null && listener != null) {
                            // The listener sees the server's message text, not its code.
                            listener.onStartLargeFileFailure(Exception(errorResponse.message))
                            return
                        }
                    }
                    listener?.onStartLargeFileFailure(java.lang.Exception("Error starting large file upload"));
                }
            }
        }
        val request = b2.build()
        // Asynchronous: this method returns before the server answers.
        client.getRESTClient().newCall(request).enqueue(callback)
    }
}
