/*
 * Reads a successful download response into memory and reports the result to a download listener.
 * A failed call or a non-success status goes to onDataDownloadFailure. Otherwise the body is
 * copied in 4096-byte chunks, with a progress report after each chunk. Between chunks it polls the
 * owning task; if that task was cancelled, it cancels the stored call, stops reading and reports
 * failure with "Canceled" instead of success. The listener is optional, and every callback path
 * checks it before use.
 */
package com.elsavo.photosync.services.box

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.ByteArrayOutputStream
import java.io.IOException

/*
* Implementation of the Callback used to handle the response downloading data
* */

internal class DownloadContentCallback : Callback {

    private var listener: AbstractPhotoSyncTransferClient.DownloadDataListener? = null
    private var remoteFile: RemoteFile? = null
    private var length: Long = 0
    private var task: CoroutinesAsyncTask<*, *, *>? = null
    private var downloadCall: Call? = null

    internal constructor(listener: AbstractPhotoSyncTransferClient.DownloadDataListener?, remoteFile: RemoteFile?, length: Long, task: CoroutinesAsyncTask<*, *, *>?, call: Call?) {
        this.listener = listener
        this.length = length
        this.remoteFile = remoteFile
        this.task = task
        this.downloadCall = call
    }

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        if (listener != null) {
            // A transport failure carries no HTTP status, so -1 is passed as the code.
            listener!!.onDataDownloadFailure(remoteFile!!, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            val errorString = "Cannot download file: " + response.message
            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errorString)
            // The response is closed before the listener runs, and the code passed on is the HTTP
            // status, for example 404.
            response.close()
            if (listener != null) {
                listener!!.onDataDownloadFailure(remoteFile!!, response.code, errorString)
            }
            return
        }
        val body = response.body!!
        val inputStream = body.byteStream()

        // The length argument only sets the starting capacity; the stream grows if more bytes
        // arrive than expected.
        val byteArrayOutputStream = ByteArrayOutputStream(length.toInt())
        val buffer = ByteArray(4096)
        var download: Long = 0
        var count = 0
        while (true)
        {
            count = inputStream.read(buffer)
            if (count == -1) break

            byteArrayOutputStream.write(buffer, 0, count)
            download += count.toLong()
            // Check if the download is cancelled
            if (task != null && task!!.isCancelled) {
                if (downloadCall != null) {
                    downloadCall!!.cancel()
                }
                break
            } else {
                if (listener != null) {
                    // The total reported is remoteFile.length, not the length field, while
                    // download is the running sum: for example 4096, then 8192 after two full
                    // chunks.
                    listener!!.onDataDownloadProgress(remoteFile!!, download, remoteFile!!.length)
                }
            }
        }

        // Close connection to server
        response.close()
        byteArrayOutputStream.close()

        // The task state is read again here, so a cancel that lands after the final read still
        // ends in failure, and the partial bytes are never handed to the listener.
        if (task != null && task!!.isCancelled) {
            if (listener != null) {
                listener!!.onDataDownloadFailure(remoteFile!!, -1, "Canceled")
            }
        } else {
            if (listener != null) {
                listener!!.onDataDownloadSuccess(remoteFile!!, byteArrayOutputStream.toByteArray())
            }
        }
    }
}
