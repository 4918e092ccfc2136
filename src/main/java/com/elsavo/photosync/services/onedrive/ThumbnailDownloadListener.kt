/*
 * Releases a waiting thread by counting down a shared latch when a thumbnail download succeeds or
 * fails. Progress callbacks also count down once the optional task is cancelled, so the waiter can
 * stop early without waiting for the download to end.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch

class ThumbnailDownloadListener(private val latch: CountDownLatch, private val task: CoroutinesAsyncTask<*, *, *>?) : AbstractPhotoSyncTransferClient.DownloadFileListener {
    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        latch.countDown()
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
        if (task != null && task.isCancelled) {
            latch.countDown()
            return
        }
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        latch.countDown()
    }
}
