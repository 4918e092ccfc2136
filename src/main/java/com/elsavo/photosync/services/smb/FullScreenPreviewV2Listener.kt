/*
 * Download-with-cancel listener for full-screen previews. Success runs the client's preview
 * processing on the temp file before reporting success, progress passes through unchanged, and any
 * failure is reported as -1 with a fixed no-connection text.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.File

class FullScreenPreviewV2Listener(
    private val listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?,
    private val remoteFile: RemoteFile,
    private val client: SMBRESTClient,
    private val tempfile: File
) : AbstractPhotoSyncTransferClient.DownloadFileWithCancelListener {
    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        listener?.onFileDownloadFailure(remoteFile, -1, "No connection")
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
        listener?.onFileDownloadProgress(remoteFile, downloaded, total)
    }

    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        client.processFileForFullScreenPreview(remoteFile, tempfile)
        listener?.onFileDownloadSuccess(remoteFile, 0, "success")
    }

    /**
     * Cancellation is swallowed, so the preview listener receives neither success nor failure.
     */
    override fun onFileDownloadCanceled(f: RemoteFile) {}
}
