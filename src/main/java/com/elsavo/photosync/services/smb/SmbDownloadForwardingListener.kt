/*
 * Wraps a plain download listener so it can be used where a cancel-aware listener is needed:
 * failure, progress and success go unchanged to the wrapped listener, if there is one.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class SmbDownloadForwardingListener(private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?) : AbstractPhotoSyncTransferClient.DownloadFileWithCancelListener {
    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        listener?.onFileDownloadFailure(f, statusCode, statusText)
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
        listener?.onFileDownloadProgress(f, downloaded, total)
    }

    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        listener?.onFileDownloadSuccess(f, statusCode, statusText)
    }

    /**
     * The wrapped listener type has no cancel callback, so a cancellation is simply not passed on.
     */
    override fun onFileDownloadCanceled(f: RemoteFile) {

    }
}
