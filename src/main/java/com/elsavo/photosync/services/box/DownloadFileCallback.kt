/*
 * Streams a Box file download into tempfile and reports progress and the outcome to
 * DownloadFileListener. The copy loop checks the optional task after each chunk. Once the task is
 * cancelled, the loop cancels downloadCall and stops, and the partial tempfile is deleted and
 * reported as a "Canceled" failure.
 */
package com.elsavo.photosync.services.box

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

internal class DownloadFileCallback(private val tempfile: File, private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, private val remotefile: RemoteFile, private val task: CoroutinesAsyncTask<*, *, *>?, private val downloadCall: Call?) : Callback {
    /**
     * The temp file is removed so that no partial file is left behind after a network error.
     */
    override fun onFailure(call: Call, e: IOException) {
        tempfile.delete()
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        listener?.onFileDownloadFailure(remotefile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // A non-2xx reply writes nothing to tempfile and reports the HTTP code.
        if (!response.isSuccessful) {
            val errorText = "Cannot download file: " + response.message
            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errorText)
            response.close()
            listener?.onFileDownloadFailure(remotefile, response.code, errorText)
            return
        }
        // Copies the body in 4096-byte chunks. downloaded is a running byte count, so after three
        // full reads it is 12288, and that value is reported against remotefile.length.
        val buf = ByteArray(4096)
        var downloaded = 0L
        var n: Int
        val inputStream = response.body!!.byteStream()
        val outputStream = FileOutputStream(tempfile)
        try {
            while ((inputStream.read(buf).also { n = it }) != -1) {
                outputStream.write(buf, 0, n)
                downloaded += n
                if (task != null && task.isCancelled) {
                    if (downloadCall != null) {
                        downloadCall.cancel()
                    }
                    break
                } else {
                    listener?.onFileDownloadProgress(remotefile, downloaded, remotefile.length)
                }
            }
        } finally {
            // Both streams are closed even when a read or a write throws.
            response.close()
            outputStream.close()
        }
        // Cancellation is checked again after the copy, so a task cancelled after the last chunk
        // also ends as a failure and its file is deleted.
        if (task != null && task.isCancelled) {
            tempfile.delete()
            listener?.onFileDownloadFailure(remotefile, -1, "Canceled")
        } else {
            // Success always reports 200, whatever the actual 2xx code was.
            listener?.onFileDownloadSuccess(remotefile, 200, "success")
        }
    }
}
