/*
 * Creates a folder on B2 by uploading an empty placeholder object named
 * <prefix><foldername>/.bzEmpty to the upload URL from b2_get_upload_url. On success it builds a
 * POST request carrying the upload token and B2 headers. It enqueues that request on the client's
 * OkHttp client, and CreateFolderCallback parses the response and reports to the same
 * create-folder listener.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.extensions.urlPathEncode
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2GetUploadUrlListener
import java.net.URL
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Listener class used for handling 'get upload url' for creating folder on server.
 */
class CreateFolderUploadUrlListener(
    private var listener: BackblazeRESTClient.IB2CreateFolderListener?,
    private var prefix: String,
    private var foldername: String?,
    private var client: BackblazeRESTClient
) : IB2GetUploadUrlListener {
    /**
     * Failures to get the upload URL pass straight through as create-folder failures.
     */
    override fun onGetUploadUrlFailure(e: Exception) {
        listener?.onCreateFolderFailure(e)
    }

    override fun onGetUploadUrlSuccess(
        uploadUrl: String,
        authorizationToken: String
    ) {
        val requestParams = HashMap<String, String>()

        val url = URL(uploadUrl)

        // set up web request
        val httpheaders: MutableMap<String, String> = HashMap()
        httpheaders["Authorization"] = authorizationToken
        // With an empty prefix the name is foldername/.bzEmpty. Otherwise the prefix is put in
        // front as it stands, so prefix "photos/" with foldername "trip" gives
        // photos/trip/.bzEmpty, and the whole name is then path-encoded. A null foldername becomes
        // the text "null" in either template.
        if (prefix.isEmpty()) {
            httpheaders["X-Bz-File-Name"] = "$foldername/.bzEmpty".urlPathEncode()
        } else {
            httpheaders["X-Bz-File-Name"] = "$prefix$foldername/.bzEmpty".urlPathEncode()
        }
        httpheaders["Content-Type"] = "application/octet-stream"
        // The B2 value do_not_verify tells the server not to check a SHA-1 for this zero-length
        // body.
        httpheaders["X-Bz-Content-Sha1"] = "do_not_verify"
        httpheaders["Content-Length"] = "0"

        // toHttpUrlOrNull returns null for a URL that is not http or https, and the !! makes such
        // a URL throw here.
        val httpUrlBuilder = url.toHttpUrlOrNull()!!.newBuilder()

        for ((key, value) in requestParams) {
            httpUrlBuilder.addQueryParameter(key, value)
        }

        // Empty body for the folder placeholder file
        val body: RequestBody = "".toRequestBody(("application/octet-stream").toMediaTypeOrNull())

        val requestBuilder: Request.Builder = Request.Builder()
            .url(httpUrlBuilder.build())
            .method("POST", body);

        for ((key, value) in httpheaders) {
            requestBuilder.addHeader(key, value)
        }

        val request: Request = requestBuilder.build();

        // The call runs asynchronously; its outcome arrives later through CreateFolderCallback,
        // not on this thread.
        val call = client.getRESTClient().newCall(request)
        call.enqueue(
            CreateFolderCallback(
                listener,
                client
            )
        )
    }
}
