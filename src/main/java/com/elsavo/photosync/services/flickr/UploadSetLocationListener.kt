/*
 * Counts a latch down when a video location update ends, whether it worked or not, so a waiting
 * thread resumes.
 */
package com.elsavo.photosync.services.flickr

import java.util.concurrent.CountDownLatch

internal class UploadSetLocationListener(
    private val countdownlatch: CountDownLatch
) : FlickrRESTClient.VideoSetLocationListener {
    override fun onFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    override fun onSuccess() {
        countdownlatch.countDown()
    }
}
