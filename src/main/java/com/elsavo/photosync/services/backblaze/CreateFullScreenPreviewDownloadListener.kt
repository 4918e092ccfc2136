/*
 * Turns a plain download into a full-screen preview. Progress and failure are forwarded to the
 * preview listener. On success, client.processFileForFullScreenPreview runs on the temp file
 * first, and only then is success reported with status 200 and "Done".
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File

class CreateFullScreenPreviewDownloadListener(
    private var client: BackblazeRESTClient,
    private var file: RemoteFile,
    private var tempfile: File,
    private var listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?
) : AbstractPhotoSyncTransferClient.DownloadFileListener {
    /**
     * Every callback reports the RemoteFile given at construction, not the f argument it receives.
     */
    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        // process downloaded file for full screen preview
        client.processFileForFullScreenPreview(this.file, tempfile)
        // call processed callback
        listener?.onFileDownloadSuccess(this.file, 200, "Done")
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        listener?.onFileDownloadFailure(this.file, statusCode, statusText)
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
        listener?.onFileDownloadProgress(this.file, downloaded, total)
    }
}
