/*
 * Receives a download reply and collects the whole body in memory, handing the bytes to the
 * listener on success. The body is read in chunks, and progress is reported after each chunk
 * against remoteFile.length. The task is polled between chunks, so a cancellation aborts the HTTP
 * call and ends as a Canceled failure. Transport, HTTP and read errors are each logged and
 * reported as failures.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.ByteArrayOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger

class DownloadContentCallback(
    private val listener: AbstractPhotoSyncTransferClient.DownloadDataListener?, private val remoteFile: RemoteFile, private val accessToken: String?,
    private val length: Long, private val task: CoroutinesAsyncTask<*, *, *>?, private val downloadCall: Call?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        listener?.onDataDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
    }

    override fun onResponse(call: Call, response: Response) {
        // Status mapping matches the other callbacks: no token gives
        // DROPBOX_EXCEPTION_UNAUTHORIZED, otherwise the HTTP code is passed on.
        if (!response.isSuccessful) {
            val errorMessage = "Cannot download file: ${response.message}"
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
            listener!!.onDataDownloadFailure(
                remoteFile,
                if (accessToken.isNullOrEmpty()) DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED else response.code,
                errorMessage
            )
            response.close()
            return
        }

        // Get input stream direct from response
        val instream = response.body!!.byteStream()
        // length only sets the starting capacity and must fit a non-negative Int; the buffer grows
        // if the body turns out longer.
        val buffer = ByteArrayOutputStream(length.toInt())
        // Each read returns at most 65536 bytes, so a 200000-byte body needs at least four reads
        // and gives at least four progress callbacks.
        val tmp = ByteArray(64 * 1024)
        var len: Int
        var totalbytesDownloaded: Long = 0

        try {
            len = instream.read(tmp)

            while (len != -1) {
                buffer.write(tmp, 0, len)

                totalbytesDownloaded += len

                // Cancellation is checked after the chunk is written, so the bytes read so far
                // stay in the buffer but are never delivered.
                if (task != null && task.isCancelled) {
                    downloadCall?.cancel()
                    break
                } else {
                    if (listener != null) {
                        listener.onDataDownloadProgress(remoteFile, totalbytesDownloaded, remoteFile.length)
                    }
                }

                len = instream.read(tmp)
            }
        } catch (e: IOException) {
            response.close()
            // A cancelled call can make a pending read throw; checking the task here reports that
            // case as Canceled instead of as an I/O error.
            val errorMessage = if (task != null && task.isCancelled) "Canceled" else PhotoSyncApp.getExceptionMessage(e, "Cannot download file: ")
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
            listener?.onDataDownloadFailure(remoteFile, -1, errorMessage)
            return
        }

        response.close()

        if (task != null && task.isCancelled) {
            listener?.onDataDownloadFailure(remoteFile, -1, "Canceled")
        } else {
            listener?.onDataDownloadSuccess(remoteFile, buffer.toByteArray())
        }
    }
}
