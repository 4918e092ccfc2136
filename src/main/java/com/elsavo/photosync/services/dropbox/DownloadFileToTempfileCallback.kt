/*
 * Streams a download reply straight into a temporary file, reporting progress per 4096-byte chunk
 * and success with code 200 and message success. The task is polled between chunks, and once it is
 * cancelled the HTTP call is cancelled too. If the stream ends or throws while the task is
 * cancelled, the temp file is deleted and Canceled is reported. Read and write errors also delete
 * the partial file before the failure is reported.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger

class DownloadFileToTempfileCallback(
    private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, private val remoteFile: RemoteFile, private val accessToken: String?,
    private val tempfile: File, private val task: CoroutinesAsyncTask<*, *, *>?, private val downloadCall: Call?,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            val errorMessage = "Cannot download file: ${response.message}"
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
            listener!!.onFileDownloadFailure(
                remoteFile,
                if (accessToken.isNullOrEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code,
                errorMessage
            )
            response.close()
            return
        }

        // Get input stream direct from response
        val instream = response.body!!.byteStream()
        // FileOutputStream creates or truncates tempfile, so the file is only touched once the
        // reply is known to be successful.
        val buffer = FileOutputStream(tempfile)
        val tmp = ByteArray(4096)
        var len: Int
        var totalbytesDownloaded: Long = 0

        try {
            len = instream.read(tmp)

            while (len != -1) {
                buffer.write(tmp, 0, len)

                // The running total grows by each chunk, for example 4096 after the first full
                // read and 8192 after the second, and is passed with remoteFile.length as the
                // total.
                totalbytesDownloaded += len

                if (task != null && task.isCancelled) {
                    downloadCall?.cancel()
                } else {
                    if (listener != null) {
                        listener.onFileDownloadProgress(remoteFile, totalbytesDownloaded, remoteFile.length)
                    }
                }

                len = instream.read(tmp)
            }
        } catch (e: IOException) {
            // Closes the output stream before deleting the partial file, so no open handle remains
            // on it.
            buffer.close()
            response.close()
            tempfile.delete()
            val errorMessage = if (task != null && task.isCancelled) "Canceled" else PhotoSyncApp.getExceptionMessage(e, "Cannot download file: ")
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
            listener?.onFileDownloadFailure(remoteFile, -1, errorMessage)
            return
        }

        buffer.close()
        response.close()

        // A cancellation seen after the stream ends still discards the file, even if every byte
        // arrived.
        if (task != null && task.isCancelled) {
            tempfile.delete()
            listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
        } else {
            listener?.onFileDownloadSuccess(remoteFile, 200, "success")
        }
    }
}
