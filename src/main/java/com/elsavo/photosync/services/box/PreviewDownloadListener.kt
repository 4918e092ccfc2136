/*
 * Adapts a download listener for full-screen previews. Once the download finishes, the client
 * processes the temp file for the stored remoteFile before the preview listener hears of success.
 * Failures and progress pass straight through unchanged.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.File

class PreviewDownloadListener(private val boxClient: BoxRESTClient, private val remoteFile: RemoteFile, private val tempfile: File?, private val listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?) : AbstractPhotoSyncTransferClient.DownloadFileListener {

    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        // Uses the constructor's remoteFile rather than the callback's f, and reports status 0.
        boxClient.processFileForFullScreenPreview(remoteFile, tempfile)
        listener?.onFileDownloadSuccess(remoteFile, 0, "success")
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        listener?.onFileDownloadFailure(f, statusCode, statusText)
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
        listener?.onFileDownloadProgress(f, downloaded, total)
    }
}
