/*
 * Lets a thread wait for a download to finish. Success and failure each count the latch down once,
 * so the waiter resumes either way, and this listener records neither outcome.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.util.concurrent.CountDownLatch

class ReadChunkCountdownListener(private val countdownlatch: CountDownLatch) : AbstractPhotoSyncTransferClient.DownloadFileListener {

    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    /**
     * Progress callbacks are ignored and never touch the latch.
     */
    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
    }
}
