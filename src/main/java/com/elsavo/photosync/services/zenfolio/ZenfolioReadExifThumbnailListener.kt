/*
 * Counts the shared latch down once when thumbnail retrieval ends, on success or failure alike, so
 * a waiting thread resumes; the thumbnail file itself is not used.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

class ZenfolioReadExifThumbnailListener(private val countdownLatch: CountDownLatch) : AbstractPhotoSyncTransferClient.ThumbnailFileListener {
    override fun onThumbnailSuccess(thumb: File) {
        countdownLatch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        countdownLatch.countDown()
    }
}
