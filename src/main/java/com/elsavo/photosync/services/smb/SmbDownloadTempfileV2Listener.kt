/*
 * Streams a remote file into an output stream through the SMB library's download callbacks and
 * turns the outcome into cancel-aware listener calls. onDownload writes each chunk and onProgress
 * reports progress. The task's cancel flag is checked in the progress, success and failure
 * callbacks, so a cancelled task ends in onFileDownloadCanceled rather than in success or failure.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.libsmb2.SMBDownloadListener
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import java.io.OutputStream

// Writes downloaded chunks to the output stream and reports progress to the listener
class SmbDownloadTempfileV2Listener(private val out: OutputStream, private val listener: AbstractPhotoSyncTransferClient.DownloadFileWithCancelListener?, private val file: RemoteFile, private val task: CoroutinesAsyncTask<*, *, *>?) : SMBDownloadListener {
    override fun onDownload(buffer: ByteArray?) {
        // A null chunk is skipped, not written.
        if (buffer == null) return
        out.write(buffer)
    }

    // Returning 1 tells the library to abort the transfer
    override fun onProgress(bytesRead: Long): Int {
        // The total comes from file.length, not from the library.
        listener?.onFileDownloadProgress(file, bytesRead, file.length)
        if (task != null && task.isCancelled) {
            // The stream is closed before the abort is returned, and any close error is ignored.
            try {
                out.flush()
                out.close()
            } catch (e: IOException) {}
            return 1
        }
        return 0
    }

    override fun onDownloadSuccess() {
        // A task cancelled after the last progress check still reports a cancel, not a success.
        if (task != null && task.isCancelled) {
            listener?.onFileDownloadCanceled(file)
        } else {
            // The stream is flushed and closed before success is reported; an IOException here
            // becomes a failure with code -1, and no success is sent.
            try {
                out.flush()
                out.close()
            } catch (e: IOException) {
                listener?.onFileDownloadFailure(file, -1, e.message ?: "")
                return
            }
            listener?.onFileDownloadSuccess(file, 0, "success")
        }
    }

    override fun onDownloadFailure(code: Int, message: String?) {
        // A failure while the task is cancelled is reported as a cancel, not as the library's
        // error code.
        if (task != null && task.isCancelled) {
            listener?.onFileDownloadCanceled(file)
        } else {
            listener?.onFileDownloadFailure(file, code, message ?: "")
        }
    }
}
