/*
 * Runs once the access token has been refreshed. It builds a ranged GET to the
 * b2_download_file_by_id URL, with the file's identifier as the fileId query parameter and the
 * refreshed token as Authorization. It then enqueues the request with a BackblazeDownloadCallback
 * that reads the body and reports to the listener. If the refresh fails, the listener gets a
 * download failure with code -1.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.net.URL
import java.util.HashMap
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

internal class BackblazeDownloadRefreshListener(val listener: AbstractPhotoSyncTransferClient.DownloadDataListener?, val file: RemoteFile, val client: BackblazeRESTClient, val offset: Long, val length: Long, val task: CoroutinesAsyncTask<*,*,*>?) : BackblazeRESTClient.IB2RefreshAccessTokenListener {

    override fun onRefreshAccessTokenFailure(e: Exception) {
        if (listener != null) {
            val reason = e.message ?: "refresh token error"
            listener?.onDataDownloadFailure(file, -1, reason)
        }
    }

    override fun onRefreshAccessTokenSuccess() {
        // prepare parameters
        val parameters: MutableMap<String, String> = HashMap()
        // Throws if the file has no unique identifier.
        parameters["fileId"] = file.getUniqueIdentifier()!!
        val url = URL(client.downloadUrlForFunction("b2_download_file_by_id"))

        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = client.authToken
        // The range end is inclusive; offset 100 with length 50 gives "bytes=100-149".
        headers["Range"] = "bytes=" + offset + "-" + (length - 1 + offset)

        val httpUrl = url.toHttpUrlOrNull()!!
        val urlBuilder = httpUrl.newBuilder()
        for ((key, value) in parameters) {
            urlBuilder.addQueryParameter(key, value)
        }

        val request = Request.Builder().url(urlBuilder.build()).method("GET", null)
        // add headers
        for ((key, value) in headers) {
            request.addHeader(key, value)
        }
        val requestFinal = request.build()

        val downloadCall = client.getRESTClient().newCall(requestFinal)
        // The call itself is handed to the callback so that a cancelled task can cancel the
        // transfer.
        downloadCall.enqueue(BackblazeDownloadCallback(listener, file, length, task, downloadCall, client))
    }
}
