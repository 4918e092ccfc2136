/*
 * After an access-token refresh, lists buckets with b2_list_buckets and reports through an
 * optional IB2ListBucketsListener. A failed refresh is forwarded to the listener's failure method.
 * On success the request body always names the client's account and adds a bucket name and ID
 * filter when given. The call is then enqueued so B2ListBucketsCallback turns the reply into a
 * bucket list or a failure.
 */
package com.elsavo.photosync.services.backblaze

import java.net.URL

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2ListBucketsListener
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2RefreshAccessTokenListener

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class B2ListBucketsRefreshListener(private val listener: IB2ListBucketsListener?, private val client: BackblazeRESTClient, private val bucketName: String?, private val bucketID: String?) : IB2RefreshAccessTokenListener {
    override fun onRefreshAccessTokenFailure(e: Exception) {
        listener?.onListBucketsFailure(e)
    }

    override fun onRefreshAccessTokenSuccess() {
        val kotlinUrlParams: MutableMap<String, String> = HashMap()


        val urlString = URL(client.apiUrlForFunction("b2_list_buckets"))
        val kotlinHeaders: MutableMap<String, String> = HashMap()
        // Taken after the refresh has succeeded, so the header holds the client's token at that
        // moment.
        kotlinHeaders["Authorization"] = client.authToken
        var httpUrl = urlString.toHttpUrlOrNull()!!
        val folderUrlBuilder = httpUrl.newBuilder()
        for ((key, value) in kotlinUrlParams) {
            folderUrlBuilder.addQueryParameter(key, value)
        }
        val params = B2ListBucketsParams()
        params.accountId = client.accountId
        // Each filter is set only when non-null, so an absent name or ID leaves that field as
        // B2ListBucketsParams initializes it.
        if (bucketName != null) {
            params.bucketName = bucketName
        }
        if (bucketID != null) {
            params.bucketId = bucketID
        }
        val body = client.kotlinJSONMapper.writeValueAsString(params).toRequestBody("application/json".toMediaTypeOrNull())
        val request = Request.Builder()
                .url(folderUrlBuilder.build())
                .method("POST", body)
        for ((key, value) in kotlinHeaders) {
            request.addHeader(key, value)
        }
        client.getRESTClient().newCall(request.build())
                .enqueue(B2ListBucketsCallback(listener, client))
    }

}
