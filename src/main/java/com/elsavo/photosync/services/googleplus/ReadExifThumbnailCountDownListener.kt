/*
 * Lets a thread wait for a thumbnail read: success and failure each count the latch down once, and
 * the thumbnail file itself is not kept.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

class ReadExifThumbnailCountDownListener(private val countdownlatch: CountDownLatch): AbstractPhotoSyncTransferClient.ThumbnailFileListener {
    override fun onThumbnailSuccess(thumb: File) {
        countdownlatch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

}
