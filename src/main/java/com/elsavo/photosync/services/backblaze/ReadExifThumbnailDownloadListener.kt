/*
 * Lets a caller block on a download to a temp file: success stores the file in downloadedFile, and
 * both outcomes release the latch so the waiting thread resumes.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2DownloadToTempFileListener

import java.io.File
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class ReadExifThumbnailDownloadListener(
    val downloadedFile: Ref.ObjectRef<File?>,
    val countDownLatch: CountDownLatch
) : IB2DownloadToTempFileListener {
    override fun onDownloadProgress(bytesDownloaded: Long, bytesTotal: Long) {
        super.onDownloadProgress(bytesDownloaded, bytesTotal)
    }

    override fun onDownloadSuccess(tempFile: File?) {
        downloadedFile.element = tempFile
        countDownLatch.countDown()
    }

    override fun onDownloadFailure(exception: java.lang.Exception) {
        // Failure leaves downloadedFile untouched, so the caller sees its prior value.
        countDownLatch.countDown()
    }

}
