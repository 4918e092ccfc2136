/*
 * Sits between a download and the caller's listener: failure and progress pass through unchanged,
 * while success first checks the task, and a cancelled task turns into a failure instead.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class SmbDownloadTempfileV1Listener(private val task: CoroutinesAsyncTask<*, *, *>?, private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, private val file: RemoteFile) : AbstractPhotoSyncTransferClient.DownloadFileListener {
    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
        // A download that finished after its task was cancelled is reported as a failure with code
        // -1 and "Canceled", never as a success.
        if (task != null && task.isCancelled) {
            listener?.onFileDownloadFailure(file, -1, "Canceled")
        } else {
            // Success reports the constructor's file rather than f, and replaces the incoming
            // status with 0 and "success".
            listener?.onFileDownloadSuccess(file, 0, "success")
        }
    }

    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        listener?.onFileDownloadFailure(f, statusCode, statusText)
    }

    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
        listener?.onFileDownloadProgress(f, downloaded, total)
    }
}
