/*
 * Works out the direct download URL for a file for a thread waiting on the latch. After the access
 * token is refreshed, it builds the b2_download_file_by_id URL with the file's identifier as the
 * fileId query parameter and stores it in the shared reference. The latch is counted down on both
 * outcomes. After a failure the reference keeps whatever value it had before, so the waiter must
 * check it.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.RemoteFile
import java.net.URL
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BackblazeUrlRefreshListener(val countdownlatch: CountDownLatch, val file: RemoteFile, val client: BackblazeRESTClient, val result:Ref.ObjectRef<String>) : BackblazeRESTClient.IB2RefreshAccessTokenListener {

    override fun onRefreshAccessTokenFailure(e: Exception) {
        countdownlatch.countDown()
    }

    override fun onRefreshAccessTokenSuccess() {
        val parameters: MutableMap<String, String> = HashMap()
        parameters["fileId"] = file.getUniqueIdentifier()!!
        val url = URL(client.downloadUrlForFunction("b2_download_file_by_id"))

        val httpUrl = url.toHttpUrlOrNull()!!
        val urlBuilder = httpUrl.newBuilder()
        for ((key, value) in parameters) {
            urlBuilder.addQueryParameter(key, value)
        }

        // The URL is stored before the count-down, so the waiting thread sees it once it resumes.
        result.element = urlBuilder.build().toString()
        countdownlatch.countDown()
    }
}
