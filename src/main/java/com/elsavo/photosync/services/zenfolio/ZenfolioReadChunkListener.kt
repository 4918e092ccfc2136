/*
 * Counts the shared latch down once when a download ends, whether it failed or succeeded, so a
 * thread waiting on the latch resumes either way; progress updates are ignored and leave the latch
 * untouched.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch

class ZenfolioReadChunkListener(private val countdownLatch: CountDownLatch) : AbstractPhotoSyncTransferClient.DownloadFileListener {
    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownLatch.countDown()
    }

    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownLatch.countDown()
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {}
}
