/*
 * Adapts a plain download listener to the full-screen preview flow on the curl path. Once the file
 * has landed in the temp file it is processed for preview, unless the task was cancelled in the
 * meantime.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.File

class CurlFullScreenPreviewListener(
    private val task: CoroutinesAsyncTask<*, *, *>?,
    private val tempfile: File,
    private val listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?,
    private val remoteFile: RemoteFile,
    private val client: SMBRESTClient,
    private val len: Long
) : AbstractPhotoSyncTransferClient.DownloadFileListener {
    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        // Cancellation is checked again after the download completes, so a cancelled preview
        // discards the temp file and reports failure with code -1.
        if (task != null && task.isCancelled) {
            tempfile.delete()
            listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
        } else {
            client.processFileForFullScreenPreview(remoteFile, tempfile)
            listener?.onFileDownloadSuccess(remoteFile, 0, "success")
        }
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        listener?.onFileDownloadFailure(remoteFile, statusCode, statusText)
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
        // Reports the length fetched before the download as the total, not the total passed in by
        // the caller.
        listener?.onFileDownloadProgress(remoteFile, downloaded, len)
    }
}
