/*
 * Forwards the events of a temp-file download to a DownloadFileListener for the given RemoteFile.
 * Success is always reported with 206 and "ok", and the temp file is not passed on. Failure is
 * reported with 400 and the exception's localized message. Progress counts are forwarded
 * unchanged.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File

/**
 * Helper class listening for the result of downloading a file to a temp file
 */
internal class BackblazeTempFileDownloadListener(val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, val file: RemoteFile) : BackblazeRESTClient.IB2DownloadToTempFileListener {

    override fun onDownloadSuccess(tempFile: File?) {
        if (listener != null) {
            listener?.onFileDownloadSuccess(file, 206, "ok")
        }
    }

    override fun onDownloadFailure(e: Exception) {
        if (listener != null) {
            // The localized message can be null.
            val reason = e.localizedMessage
            listener?.onFileDownloadFailure(file, 400, reason)
        }
    }

    override fun onDownloadProgress(bytesDownloaded: Long, bytesTotal: Long) {
        if (listener != null) {
            listener?.onFileDownloadProgress(file, bytesDownloaded, bytesTotal)
        }
    }
}
