/*
 * Lets a thread wait on a latch for a download into a temp file: success and failure both count
 * the latch down, and failure also deletes the temp file.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

class SmbGenerateThumbnailListener(private val latch: CountDownLatch, private val tempfile: File) : AbstractPhotoSyncTransferClient.DownloadFileListener {

    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        latch.countDown()
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        // The delete is tried before the latch is released, so it happens before the waiter
        // resumes.
        tempfile.delete()
        latch.countDown()
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {}
}
