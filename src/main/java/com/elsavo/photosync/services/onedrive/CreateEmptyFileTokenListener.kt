/*
 * Runs once an access-token step has finished and sends a PUT with a zero-byte body that creates
 * filename under targetDir, with the outcome delivered through CreateEmptyFileCallback. If the
 * token step reported an exception, no request is sent and the listener gets code -1.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class CreateEmptyFileTokenListener(
    private val listener: JSONObjectResponseListener?,
    private val client: OneDriveRESTClient,
    private val targetDir: String,
    private val filename: String
) : PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            listener?.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
            return
        }

        val httpClient = client.newClient()
        // A zero-length octet-stream body means the item is written with no content.
        val body = ByteArray(0).toRequestBody("application/octet-stream".toMediaType())
        // For targetDir "ABC" and filename "a.jpg" this builds me/drive/items/ABC:/a.jpg:/content
        // on the client's base URL; the colons are part of the segment text, and addPathSegment
        // encodes a slash, so each name stays one segment.
        val builder = client.baseUrl
            .addPathSegment("me")
            .addPathSegment("drive")
            .addPathSegment("items")
            .addPathSegment("$targetDir:")
            .addPathSegment("$filename:")
            .addPathSegment("content")
        val request = Request.Builder()
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
            .url(builder.build().toUrl())
            .put(body)
            .build()
        // enqueue returns at once; the callback runs later on OkHttp's dispatcher thread.
        httpClient
            .newCall(request)
            .enqueue(CreateEmptyFileCallback(listener))
    }
}
