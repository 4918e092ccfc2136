package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Releases the latch on success or failure. The thumbnail file, which may be null, is not kept.
 */
class ThumbnailCountdownListener(private val countdownlatch: CountDownLatch) : AbstractPhotoSyncTransferClient.ThumbnailFileListener {

    override fun onThumbnailSuccess(thumb: File?) {
        countdownlatch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
