/*
 * OkHttp callback that finishes a B2 file download by reading the response body into memory and
 * handing the bytes to the download listener. On a 2xx response it copies the body in chunks of up
 * to 64 KiB and reports progress after each chunk. On any other status it tries to read the body
 * as a JSON B2Error and uses its message as the failure reason. The task's cancelled flag is
 * checked during the read loop, after it, and in the catch block; once cancelled, the call is
 * cancelled and the listener gets a "Canceled" failure. Every failure is reported with code -1.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * This class is a listener for notification when a B2 download file request has terminated.
 */
internal class BackblazeDownloadCallback(val listener: AbstractPhotoSyncTransferClient.DownloadDataListener?, val file: RemoteFile, val length: Long, val task: CoroutinesAsyncTask<*,*,*>?, val downloadCall: Call?, val client:BackblazeRESTClient) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (listener != null) {
            val reason = e.message ?: "io exception"
            listener?.onDataDownloadFailure(file, -1, reason)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (response != null) {
            if (response.code >= 200 && response.code <= 299) {

                val inputStream = response.body!!.byteStream()

                // The expected length is only the starting capacity; the stream grows if the body
                // is larger.
                val inputData = ByteArrayOutputStream(length.toInt())
                val buffer = ByteArray(65536)
                var bytesDownloaded = 0L
                var chunkLength = 0
                try {
                    // The lambda stores the read count in chunkLength and returns it, so the loop
                    // stops when read returns -1 at end of stream.
                    while ({chunkLength = inputStream.read(buffer); chunkLength}() != -1) {
                        inputData.write(buffer, 0, chunkLength)
                        bytesDownloaded += chunkLength
                        if (task?.isCancelled == true) {
                            // After cancelling, no more progress is reported; the loop runs until
                            // the stream ends or read throws.
                            downloadCall?.cancel()
                        } else {
                            // The progress total is the whole file's length, not the requested
                            // range length; for example, chunks of 65536, 65536 and 18928 report
                            // 65536, 131072 and 150000.
                            listener?.onDataDownloadProgress(file, bytesDownloaded, file.length)
                        }
                    }
                } catch (e: IOException) {
                    // An IOException while cancelled is not reported here; control falls through
                    // to the cancellation check below.
                    if (task?.isCancelled != true) {
                        val reason = e.message ?: "io exception"
                        listener?.onDataDownloadFailure(file, -1, reason)
                        return
                    }
                } finally {
                    // The response is closed on every path, including the early return above.
                    response.close()
                }

                // A cancelled task wins over data that was fully read.
                if (task?.isCancelled == true) {
                    listener?.onDataDownloadFailure(file, -1, "Canceled")
                    return
                }

                if (listener != null) {
                    val data = inputData.toByteArray()
                    listener?.onDataDownloadSuccess(file, data)
                }
            } else if (response.body != null) {
                // errors are returned as a JSON B2Error
                val errorResult = response.body!!.string()
                // Any parse exception gives null, which selects the generic message below.
                val error = try {
                    client!!.kotlinJSONMapper.readValue(errorResult, B2Error::class.java)
                } catch (e: Exception) {
                    null
                }

                if (listener != null) {
                    if (error != null) {
                        val reason = error.message ?: "parse error"
                        listener?.onDataDownloadFailure(file, -1, reason)
                    } else {
                        listener?.onDataDownloadFailure(file, -1, "Error downloading file")
                    }
                }
            } else {
                listener?.onDataDownloadFailure(file, -1, "Error downloading file")
            }
        }
    }
}
