package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * ThumbnailFileListener used to wait for a thumbnail synchronously.
 *
 * @param countdownLatch: a countdown latch that will be counted down when the thumbnail request has finished
 *
 */

class ThumbnailCountdownListener(private val countdownLatch: CountDownLatch) : AbstractPhotoSyncTransferClient.ThumbnailFileListener {

    /**
     * Success and failure each count down once, so a thread waiting on the latch is released
     * either way; the file and status are not kept.
     */
    override fun onThumbnailSuccess(thumbnail: File) {
        countdownLatch.countDown()
    }
    
    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        countdownLatch.countDown()
    }
    
}
