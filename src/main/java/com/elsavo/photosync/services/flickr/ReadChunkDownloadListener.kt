/*
 * Releases a countdown latch when a download ends, whatever its outcome, so a thread waiting on
 * that latch can go on.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch

internal class ReadChunkDownloadListener(
    private val countdownlatch: CountDownLatch
) : AbstractPhotoSyncTransferClient.DownloadFileListener {
    /**
     * Progress reports leave the latch alone; only a final success or failure counts it down.
     */
    override fun onFileDownloadProgress(
        f: RemoteFile,
        downloaded: Long,
        total: Long
    ) {
        // no-op
    }

    override fun onFileDownloadSuccess(
        f: RemoteFile,
        statusCode: Int,
        statusText: String
    ) {
        countdownlatch.countDown()
    }

    override fun onFileDownloadFailure(
        f: RemoteFile,
        statusCode: Int,
        statusText: String
    ) {
        countdownlatch.countDown()
    }
}
