/*
 * Runs once an access-token refresh finishes and then requests an upload-part URL for one file
 * with b2_get_upload_part_url, reporting through an optional part-URL listener. A refresh failure
 * is passed straight to that listener's failure method. On success it reads the endpoint and token
 * from the shared BackblazeRESTClient, posts a JSON body naming the file ID, and enqueues the call
 * so B2GetUploadPartUrlCallback handles the reply on OkHttp's dispatcher thread.
 */
package com.elsavo.photosync.services.backblaze

import java.net.URL

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2GetUploadPartUrlListener
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2RefreshAccessTokenListener

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class B2GetUploadPartUrlRefreshListener(private val listener: IB2GetUploadPartUrlListener?,
                                                 private val client: BackblazeRESTClient,
                                                 private val fileId: String?) : IB2RefreshAccessTokenListener {
    override fun onRefreshAccessTokenFailure(e: Exception) {
        listener?.onUploadPartUrlFailure(e)
    }

    override fun onRefreshAccessTokenSuccess() {
        val kotlinUrlParams: MutableMap<String, String> = HashMap()


        val urlString = URL(client.apiUrlForFunction("b2_get_upload_part_url"))
        val kotlinHeaders: MutableMap<String, String> = HashMap()
        // Read only inside the success callback, so the header carries whatever token the client
        // holds after the refresh has completed.
        kotlinHeaders["Authorization"] = client.authToken
        val httpUrl = urlString.toHttpUrlOrNull()!!
        val folderUrlBuilder = httpUrl.newBuilder()
        for ((key, value) in kotlinUrlParams) {
            folderUrlBuilder.addQueryParameter(key, value)
        }
        val params = B2GetUploadPartUrlParams()
        params.fileId = fileId
        val body = client.kotlinJSONMapper.writeValueAsString(params).toRequestBody("application/json".toMediaTypeOrNull())
        val request = Request.Builder()
                .url(folderUrlBuilder.build())
                .method("POST", body)
        for ((key, value) in kotlinHeaders) {
            request.addHeader(key, value)
        }
        // enqueue returns at once, and the listener is called later from
        // B2GetUploadPartUrlCallback, never from this method.
        client.getRESTClient().newCall(request.build())
                .enqueue(B2GetUploadPartUrlCallback(listener, client))
    }

}
