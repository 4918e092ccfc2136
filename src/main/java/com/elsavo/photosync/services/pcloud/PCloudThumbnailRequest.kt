/*
 * Builds and enqueues an authenticated getthumb request for a 256x256 thumbnail of a pCloud file.
 * PCloudThumbnailCallback writes the reply to targetFile and releases the latch, so run returns
 * before the download ends.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import java.io.File
import java.util.concurrent.CountDownLatch

internal class PCloudThumbnailRequest(private val file: RemoteFile, private val client: PCloudRESTClient, private val countdownlatch: CountDownLatch, private val targetFile: File, private val task: CoroutinesAsyncTask<*, *, *>?) {
    fun run() {
        // The cast throws ClassCastException unless file is a PCloudFile.
        val pCloudFile = file as PCloudFile
        val httpclient = client.newClient()

        val baseUrl = client.apiURL.toHttpUrl()
        // Only scheme and host are taken from apiURL, so any path in it is dropped before getthumb
        // is appended.
        val urlBuilder = HttpUrl.Builder()
                .scheme(baseUrl.scheme)
                .host(baseUrl.host)
                .addPathSegment("getthumb")
                .addQueryParameter("fileid", pCloudFile.getComplexPath().identifier)
                .addQueryParameter("size", "256x256")

        val requestBuilder = Request.Builder()
        val url = urlBuilder.build()
        requestBuilder.url(url.toUrl())

        requestBuilder.addHeader("Authorization", String.format("Bearer %1\$s", client.accessToken))

        val downloadCall = httpclient.newCall(requestBuilder.get().build())
        downloadCall.enqueue(PCloudThumbnailCallback(countdownlatch, targetFile, task, downloadCall))
    }
}
