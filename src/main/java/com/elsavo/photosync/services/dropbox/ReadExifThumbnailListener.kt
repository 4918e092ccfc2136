/*
 * Only signals completion. Either outcome counts the latch down once, and the thumbnail file and
 * error details are ignored.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

class ReadExifThumbnailListener(private val countdownlatch: CountDownLatch)
    : AbstractPhotoSyncTransferClient.ThumbnailFileListener
{
    override fun onThumbnailSuccess(thumb: File)
    {
        countdownlatch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String)
    {
        countdownlatch.countDown()
    }
}
