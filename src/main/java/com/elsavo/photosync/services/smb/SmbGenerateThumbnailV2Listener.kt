/*
 * Lets a waiting thread learn whether a download succeeded: success sets the shared flag to true,
 * and success, failure and cancel each count the latch down.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class SmbGenerateThumbnailV2Listener(private val latch: CountDownLatch, private val res: Ref.BooleanRef) : AbstractPhotoSyncTransferClient.DownloadFileWithCancelListener {

    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        res.element = true
        latch.countDown()
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        latch.countDown()
    }

    /**
     * Progress is ignored and does not release the latch.
     */
    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {}
    /**
     * A cancel leaves the flag unchanged, so a waiter whose flag started false sees it the same as
     * a failure.
     */
    override fun onFileDownloadCanceled(f: RemoteFile) {
        latch.countDown()
    }
}
