/*
 * Releases a thread waiting on the shared latch once a thumbnail attempt ends, counting down on
 * success and on failure alike, so the waiter cannot tell which happened.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

internal class PCloudExifThumbnailListener(private val countdownlatch: CountDownLatch) : AbstractPhotoSyncTransferClient.ThumbnailFileListener {
    override fun onThumbnailSuccess(thumb: File) {
        countdownlatch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
