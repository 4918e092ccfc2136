/*
 * Releases a thread waiting on the latch once a download finishes. Success and failure each count
 * it down once, while progress reports are ignored and leave the latch untouched.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch

class ReadChunkCountDownListener(private val countdownlatch: CountDownLatch): AbstractPhotoSyncTransferClient.DownloadFileListener {
    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
    }
}
