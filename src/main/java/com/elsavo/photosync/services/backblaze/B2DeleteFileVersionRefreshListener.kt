/*
 * Sends one b2_delete_file_version request after an access-token refresh finishes, and turns the
 * outcome into a success or failure on the delete listener. The request reads the client's API
 * URL, JSON mapper and auth token, so it is only built after the refresh succeeds. OkHttp queues
 * the call, and the callback reports from an OkHttp thread.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Runs once the access token has been refreshed and sends b2_delete_file_version for one file
 * version. The result goes to the delete listener from an OkHttp thread.
 */
internal class B2DeleteFileVersionRefreshListener(
    private val listener: AbstractPhotoSyncTransferClient.DeleteFileListener?,
    private val client: BackblazeRESTClient,
    private val fileName: String,
    private val fileId: String
) : BackblazeRESTClient.IB2RefreshAccessTokenListener {
    override fun onRefreshAccessTokenFailure(e: Exception) {
        // A failed refresh has no HTTP response, so it is reported as 400. The status text is the
        // exception's localized message, or its toString when that message is null.
        listener?.onFileDeleteFailure(400, e.localizedMessage ?: e.toString())
    }

    override fun onRefreshAccessTokenSuccess() {
        val url = URL(client.apiUrlForFunction("b2_delete_file_version"))

        // Both fields are set, so the NON_NULL rule keeps both the name and the id in the JSON
        // body.
        val deleteRequest = B2DeleteFileVersionParams()
        deleteRequest.fileName = fileName
        deleteRequest.fileId = fileId

        val requestBody: RequestBody = client.kotlinJSONMapper.writeValueAsString(deleteRequest).toRequestBody("application/json".toMediaTypeOrNull())
        val request = Request.Builder()
                .url(url.toHttpUrlOrNull()!!)
                .method("POST", requestBody)
                .addHeader("Authorization", client.authToken)
                .build()
        val callback: Callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener?.onFileDeleteFailure(400, e.localizedMessage ?: e.toString())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Any 2xx code counts as success. The body is not read, so the response is closed
                // before the listener is told.
                if (response.code >= 200 && response.code <= 299) {
                    response.close()
                    listener?.onFileDeleteSuccess(response.code, "success")
                } else {
                    // The B2 error's message, or its code, becomes the failure text.
                    val responseData = response.body?.string()
                    // A body that does not parse as B2Error gives null instead of throwing. The
                    // text then falls back from message to code to "Error deleting file".
                    val errorResponse: B2Error? = responseData?.let { runCatching { client.kotlinJSONMapper.readValue(it, B2Error::class.java) }.getOrNull() }
                    listener?.onFileDeleteFailure(response.code, errorResponse?.message ?: errorResponse?.code ?: "Error deleting file")
                }
            }
        }
        // enqueue returns at once, so this method ends before the delete result arrives.
        client.getRESTClient().newCall(request).enqueue(callback)
    }
}
