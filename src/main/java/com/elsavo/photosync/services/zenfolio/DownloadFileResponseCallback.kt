/*
 * Streams a downloaded file's HTTP body into a temp file and reports progress, cancellation,
 * failure or success to the optional download listener. The body is copied in chunks of up to 4096
 * bytes. After each chunk the running total is sent as progress, unless the linked async task has
 * been cancelled, in which case the call is cancelled instead. A read error deletes the temp file,
 * and so does a cancel noticed after the copy.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.File
import java.io.IOException

class DownloadFileResponseCallback(private val downloadListener: AbstractPhotoSyncTransferClient.DownloadFileListener?,
                                   private val remoteFile: RemoteFile,
                                   private val tempFile: File,
                                   private val asyncTask: CoroutinesAsyncTask<*, *, *>?,
                                   private val downloadCall: Call?
        ) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        downloadListener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status reports the HTTP code and never opens the temp file.
        if (!response.isSuccessful) {
            val errormessage = "Cannot download file: ${response.message}"
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + errormessage)
            response.close()
            downloadListener?.onFileDownloadFailure(remoteFile, response.code, errormessage)
            return
        }
        var downloadedTotal = 0L
        try {
        response.body!!.byteStream().use { inr ->
            tempFile.outputStream().use { out ->
                var downloaded: Long
                val buffer = ByteArray(4096)
                // read returns the number of bytes filled, or -1 at end of stream. For example, a
                // 10000-byte body read in full buffers gives progress totals of 4096, 8192 and
                // 10000.
                while (inr.read(buffer).also { downloaded = it.toLong() } != -1) {
                    out.write(buffer, 0, downloaded.toInt())
                    downloadedTotal += downloaded
                    if (asyncTask != null && asyncTask.isCancelled) {
                        downloadCall?.cancel()
                    } else {
                        downloadListener?.onFileDownloadProgress(remoteFile, downloadedTotal, remoteFile.length)
                    }
                }
                response.close()
            }
        }
        } catch (e: IOException) {
            response.close()
            tempFile.delete()
            val errormessage = PhotoSyncApp.getExceptionMessage(e, "Cannot download file: ")
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + errormessage)
            // If the task was cancelled, the message is "Canceled" rather than the I/O error, so a
            // read failure caused by the cancel is reported as a cancel.
            downloadListener?.onFileDownloadFailure(remoteFile, -1, if (asyncTask != null && asyncTask.isCancelled) "Canceled" else errormessage)
            return
        }
        if (asyncTask != null && asyncTask.isCancelled) {
            tempFile.delete()
            downloadListener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
        } else {
            // Success always reports 200, whatever the actual 2xx status was.
            downloadListener?.onFileDownloadSuccess(remoteFile, 200, "success")
        }
    }
}
