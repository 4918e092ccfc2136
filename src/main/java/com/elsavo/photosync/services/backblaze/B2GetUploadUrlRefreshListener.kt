/*
 * After an access-token refresh, asks B2 through b2_get_upload_url for an upload URL in one bucket
 * and reports through an optional IB2GetUploadUrlListener. A failed refresh is forwarded unchanged
 * to the listener's failure method. On success the request is built from the shared
 * BackblazeRESTClient's endpoint and token, carries the bucket ID as a JSON body, and is enqueued
 * so B2GetUploadUrlCallback parses the reply asynchronously.
 */
package com.elsavo.photosync.services.backblaze

import java.net.URL

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2GetUploadUrlListener
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2RefreshAccessTokenListener

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class B2GetUploadUrlRefreshListener(private val listener: IB2GetUploadUrlListener?,
                                             private val client: BackblazeRESTClient,
                                             private val bucketID: String?) : IB2RefreshAccessTokenListener {
    override fun onRefreshAccessTokenFailure(e: Exception) {
        listener?.onGetUploadUrlFailure(e)
    }

    override fun onRefreshAccessTokenSuccess() {
        val kotlinUrlParams: MutableMap<String, String> = HashMap()


        val urlString = URL(client.apiUrlForFunction("b2_get_upload_url"))
        val kotlinHeaders: MutableMap<String, String> = HashMap()
        kotlinHeaders["Authorization"] = client.authToken
        // toHttpUrlOrNull yields null for anything but an http or https URL, and the assertion
        // then throws before any request is made.
        val httpUrl = urlString.toHttpUrlOrNull()!!
        val folderUrlBuilder = httpUrl.newBuilder()
        for ((key, value) in kotlinUrlParams) {
            folderUrlBuilder.addQueryParameter(key, value)
        }
        val params = B2GetUploadUrlParams()
        params.bucketId = bucketID
        val body = client.kotlinJSONMapper.writeValueAsString(params).toRequestBody("application/json".toMediaTypeOrNull())
        val request = Request.Builder()
                .url(folderUrlBuilder.build())
                .method("POST", body)
        for ((key, value) in kotlinHeaders) {
            request.addHeader(key, value)
        }
        // The callback receives the same listener and client, so the outcomes of both the refresh
        // and the HTTP call reach one listener.
        client.getRESTClient().newCall(request.build())
                .enqueue(B2GetUploadUrlCallback(listener, client))
    }

}
