/*
 * Lets a thread that is blocked on a CountDownLatch resume once a download ends, whether it
 * succeeds or fails. Success and failure each count the latch down once, and progress callbacks do
 * nothing.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch

class ReadChunkDownloadListener(private val countdownlatch: CountDownLatch) : AbstractPhotoSyncTransferClient.DownloadFileListener {
    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
