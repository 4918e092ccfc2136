/*
 * Streams a successful download response into a temporary file in 4096-byte chunks and reports
 * progress after each chunk, then calls the optional listener's success or failure callback. The
 * optional task is polled during the copy. Once it is cancelled, the copy stops, the download call
 * is cancelled and the partial file is deleted. Transport errors and non-success HTTP responses
 * also end in the failure callback, with status -1.
 */
package com.elsavo.photosync.services.googleplus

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

internal class GooglePlusDownloadCallback(

    private val tempfile: File, private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, private val remoteFile: RemoteFile,
    private val task: CoroutinesAsyncTask<*, *, *>?, private val downloadCall: Call?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Removing the temp file means a failed transfer leaves no partial file behind.
        tempfile.delete()
        Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        if (listener != null) listener.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val `is` = response.body!!.byteStream()
            val os = FileOutputStream(tempfile)
            val data = ByteArray(4096)
            var read = 0
            var total: Long = 0
            try {
                while (`is`.read(data).also { read = it } != -1) {
                    os.write(data, 0, read)
                    total += read.toLong()
                    // After cancellation, progress reports stop and the call is cancelled. The loop
                    // then ends without reading further.
                    if (task != null && task!!.isCancelled) {
                        if (downloadCall != null) downloadCall!!.cancel()
                        break
                    } else {
                        // Progress example: after three full reads, total is 12288, reported
                        // against the body's content length, which OkHttp gives as -1 when it is
                        // unknown.
                        if (listener != null) listener.onFileDownloadProgress(remoteFile, total, response.body!!.contentLength())
                    }
                }
            } finally {
                os.close()
            }
            response.close()
            // Cancellation is checked again after the stream closes, so a cancel that arrives
            // after the last chunk still deletes the file and reports failure.
            if (task != null && task!!.isCancelled) {
                tempfile.delete()
                if (listener != null) listener.onFileDownloadFailure(remoteFile, -1, "Canceled")
            } else {
                if (listener != null) listener.onFileDownloadSuccess(remoteFile, 200, "success")
            }
        } else {
            val message = "Cannot download file: " + response.message
            response.close()
            Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + message)
            if (listener != null) listener.onFileDownloadFailure(remoteFile, -1, message)
        }
    }

}
