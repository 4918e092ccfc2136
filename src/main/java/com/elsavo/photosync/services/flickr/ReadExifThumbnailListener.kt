/*
 * Counts a latch down when a thumbnail request ends, on success or failure alike, so a waiting
 * thread is released; the thumbnail file is ignored.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

internal class ReadExifThumbnailListener(
    private val countdownlatch: CountDownLatch
) : AbstractPhotoSyncTransferClient.ThumbnailFileListener {
    override fun onThumbnailSuccess(thumb: File) {
        countdownlatch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
