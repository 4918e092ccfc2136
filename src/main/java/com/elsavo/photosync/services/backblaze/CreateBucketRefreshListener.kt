/*
 * Runs the deferred bucket creation once a token refresh has finished. On success it builds a POST
 * to the b2_create_bucket API URL, with the client's auth token as the Authorization header and a
 * JSON body of account id, bucket name and bucket type. The reply is then handed to
 * CreateBucketCallback. On failure the refresh error goes straight to the folder listener, and no
 * request is sent.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2CreateFolderListener
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2RefreshAccessTokenListener
import java.net.URL
import java.util.HashMap
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CreateBucketRefreshListener(
    private val listener: IB2CreateFolderListener?,
    private val b2RestClient: BackblazeRESTClient,
    private val bucketName: String,
    private val isPrivate: Boolean
) : IB2RefreshAccessTokenListener {
    override fun onRefreshAccessTokenSuccess() {
        // Authentication and retrieval of data for future use was successful, now we can do the function action
        val parameters = HashMap<String, String>()
        // URL, token and account id are all read from the client at this point, after the refresh
        // has reported success.
        val url = URL(b2RestClient.apiUrlForFunction("b2_create_bucket"))
        val headers = HashMap<String, String>()
        headers["Authorization"] = b2RestClient.authToken
        // toHttpUrlOrNull is asserted non-null, so an API URL that OkHttp cannot parse as an http
        // or https URL throws here.
        var urlbuilder: HttpUrl.Builder = url.toHttpUrlOrNull()!!.newBuilder()
        for ((key, value) in parameters) {
            urlbuilder.addQueryParameter(key, value)
        }
        val params = B2CreateBucketParams()
        params.accountId = b2RestClient.accountId
        params.bucketName = bucketName
        // isPrivate true maps to allPrivate, and false maps to allPublic.
        params.bucketType = if (isPrivate) "allPrivate" else "allPublic"
        val json = b2RestClient.kotlinJSONMapper.writeValueAsString(params)

        // create a request body which you want to pass into server
        val body = json.toRequestBody("application/json".toMediaTypeOrNull())
        val requestBuilder: Request.Builder = Request.Builder().url(urlbuilder.build()).method("POST", body)
        // now iterate over header map to set header
        for ((key, value) in headers) {
            requestBuilder.addHeader(key, value)
        }
        val request = requestBuilder.build()
        // enqueue runs the call asynchronously, so this method returns before the bucket exists,
        // and the outcome arrives through CreateBucketCallback.
        b2RestClient.getRESTClient().newCall(request).enqueue(CreateBucketCallback(listener, b2RestClient))
    }

    override fun onRefreshAccessTokenFailure(e: Exception) {
        if (listener != null) {
            listener.onCreateFolderFailure(e)
        }
    }
}
