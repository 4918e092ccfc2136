/*
 * Adapts a thumbnail request to a CountDownLatch, so a thread can block on await until the request
 * ends.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Each callback lowers the count by one, so a latch created with count n opens after n requests
 * have ended in any way.
 */
internal class ThumbnailLatchListener(private val countdownlatch: CountDownLatch) :
    AbstractPhotoSyncTransferClient.ThumbnailFileListener {

    // Releases the waiting thread whether or not the thumbnail was fetched
    override fun onThumbnailSuccess(thumb: File) {
        countdownlatch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
