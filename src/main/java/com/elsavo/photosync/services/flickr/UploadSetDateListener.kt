/*
 * Counts a latch down when a video date update ends, on success or failure alike, so a waiting
 * thread resumes.
 */
package com.elsavo.photosync.services.flickr

import java.util.concurrent.CountDownLatch

internal class UploadSetDateListener(
    private val countdownlatch: CountDownLatch
) : FlickrRESTClient.VideoSetDateListener {
    override fun onFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    override fun onSuccess() {
        countdownlatch.countDown()
    }
}
