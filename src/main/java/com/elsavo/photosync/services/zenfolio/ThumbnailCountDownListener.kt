/*
 * Counts the latch down once for each thumbnail result, on success and failure alike, so a thread
 * waiting on the latch is released whichever way each thumbnail ends.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

class ThumbnailCountDownListener(private val countdownlatch: CountDownLatch) :
    AbstractPhotoSyncTransferClient.ThumbnailFileListener {
    override fun onThumbnailSuccess(thumb: File) {
        countdownlatch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
