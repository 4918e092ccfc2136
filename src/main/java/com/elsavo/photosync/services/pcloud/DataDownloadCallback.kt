/*
 * Reads a downloaded file's bytes fully into memory and hands them to a DownloadDataListener. A
 * transport error, a non-2xx response or a read error reaches the listener as a failure with
 * status -1. The read loop checks the optional task after each chunk and cancels downloadCall once
 * the task is cancelled.
 */
package com.elsavo.photosync.services.pcloud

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

internal class DataDownloadCallback(private val listener: AbstractPhotoSyncTransferClient.DownloadDataListener?, private val remotefile: RemoteFile, private val length: Long, private val task: CoroutinesAsyncTask<*, *,*>?, private val downloadCall: Call?): Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(AbstractPhotoSyncTransferClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error generating bitmap: "))
        listener?.onDataDownloadFailure(remotefile, -1, PhotoSyncApp.getExceptionMessage(e, "Error generating bitmap: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            ("Error generating bitmap: " + response.message).also {
                Logger.getLogger(AbstractPhotoSyncTransferClient.TAG).error(PhotoSyncApp.getLogInfo() + it)
                // As on the other branches, the response is closed before the listener is called.
                response.close()
                listener?.onDataDownloadFailure(remotefile, -1, it)
                return
            }
        }
        try {
        response.body!!.also {
            val b = it.byteStream()
            // The expected length only presizes the buffer; the stream is still read to its end,
            // so the result can be shorter or longer than length, and a length of 0 simply starts
            // with an empty buffer.
            ByteArrayOutputStream(length.toInt()).also { baos ->
                val buffer = ByteArray(4096)
                while (true) {
                    // read returns the number of bytes placed in buffer, or -1 at end of stream,
                    // and only those bytes are copied.
                    val read = b.read(buffer)
                    if (read == -1) {
                        break
                    }
                    baos.write(buffer, 0, read)
                    task?.also { t ->
                        if (t.isCancelled()) {
                            downloadCall?.cancel()
                        }
                    }
                }
                response.close()
                listener?.onDataDownloadSuccess(remotefile, baos.toByteArray())
            }

        }
        } catch (e: IOException) {
            response.close()
            Logger.getLogger(AbstractPhotoSyncTransferClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error generating bitmap: "))
            listener?.onDataDownloadFailure(remotefile, -1, PhotoSyncApp.getExceptionMessage(e, "Error generating bitmap: "))
        }
    }
}
