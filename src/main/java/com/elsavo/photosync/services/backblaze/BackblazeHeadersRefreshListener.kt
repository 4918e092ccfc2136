/*
 * Used by a thread waiting on the latch to get the authorization header for a file download. On a
 * successful refresh, the current auth token is stored under Authorization in the shared map. The
 * latch is counted down on both outcomes; after a failure the map is left unchanged.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.RemoteFile
import java.net.URL
import java.util.HashMap
import java.util.concurrent.CountDownLatch

/**
 * This class is a listener for notification when the refresh access token request has terminated
 */
class BackblazeHeadersRefreshListener(val countdownlatch: CountDownLatch, val file: RemoteFile, val client: BackblazeRESTClient, val result: HashMap<String, String>) : BackblazeRESTClient.IB2RefreshAccessTokenListener {

    /**
     * The latch is released even on failure so the waiting thread does not block.
     */
    override fun onRefreshAccessTokenFailure(e: Exception) {
        countdownlatch.countDown()
    }

    override fun onRefreshAccessTokenSuccess() {
        val parameters: MutableMap<String, String> = HashMap()
        parameters["fileId"] = file.getUniqueIdentifier()!!
        val url = URL(client.downloadUrlForFunction("b2_download_file_by_id"))

        result["Authorization"] = client.authToken

        // The count-down comes after the map write, so the header is present once the waiter
        // resumes.
        countdownlatch.countDown()
    }
}
