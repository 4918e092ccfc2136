/*
 * Receives the OkHttp response for a SmugMug file download and streams its body into the temporary
 * file, sending progress, cancellation, failure or success to the optional listener. The download
 * call is passed in so that the copy loop can cancel it when the optional task reports
 * cancellation. Each path through the callback ends with one final listener callback.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * This is the callback that is used at the final step of the download logic.
 *
 * @param tempfile: the temporary file to write to
 * @param listener: the DownloadFileListener that will receive progress updates
 * @param remoteFile: the remote file
 * @param task: the CoroutinesAsyncTask
 * @param downloadCall: the download call
 *
 */

class DownloadSmugMugFileCallback(
        private val tempfile: File, 
        private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, 
        private val remoteFile: RemoteFile, 
        private val task: CoroutinesAsyncTask<*, *, *>?, 
        private val downloadCall: Call?
    ) : Callback {

        /**
         * The request failed before any response arrived: the temp file is removed, and the
         * listener gets -1 with the prefixed exception text.
         */
        override fun onFailure(call: Call, e: IOException) {
            tempfile.delete()
            Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
            listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        }

        override fun onResponse(call: Call, response: Response) {

            // A non-2xx status ends here with its HTTP code passed through. The temp file has not
            // been opened yet, so it is not deleted on this path.
            if (!response.isSuccessful) {
                val message = "Cannot download file: " + response.message
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + message)
                response.close()
                listener?.onFileDownloadFailure(remoteFile, response.code, message)
                return
            }

            val inputStream = response.body!!.byteStream()
            val outputStream = FileOutputStream(tempfile)
            // The body is copied in 4096-byte chunks, and totalRead counts the bytes written;
            // after three full reads it is 12288, reported against remoteFile.length.
            val buffer = ByteArray(4096)
            var totalRead: Long = 0
            var len: Int

            try {
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputStream.write(buffer, 0, len)
                    totalRead += len
                    // If isCancelled() is true, then call cancel() on the download call and stop
                    if (task?.isCancelled == true) {
                        downloadCall?.cancel()
                        break
                    } else {
                        listener?.onFileDownloadProgress(remoteFile, totalRead, remoteFile.length)
                    }
                }
            } catch (e: IOException) {
                // A read or write error closes both streams and the response, then deletes the
                // partial file before reporting -1.
                outputStream.close()
                response.close()
                tempfile.delete()
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                return
            }
            response.close()
            outputStream.close()

            // Cancellation is checked again after the streams are closed, so a loop ended by break
            // reports "Canceled" and deletes the partial file. A full copy reports success with a
            // fixed 200.
            if (task?.isCancelled == true) {
                tempfile.delete()
                listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
            } else {
                listener?.onFileDownloadSuccess(remoteFile, 200, "success")
            }
        }
    }
