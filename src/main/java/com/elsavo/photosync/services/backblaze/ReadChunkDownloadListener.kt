/*
 * Turns one asynchronous chunk download into a blocking read: the caller waits on the latch, and
 * each callback sets result, copies any data into buffer and counts the latch down.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.DownloadDataListener

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class ReadChunkDownloadListener(val countDownLatch: CountDownLatch,val result: Ref.IntRef,val buffer: ByteArray): DownloadDataListener {
    /**
     * Failure leaves result as the caller set it.
     */
    override fun onDataDownloadFailure(file: RemoteFile, statusCode: Int, statusMessage: String) {
        countDownLatch.countDown()
    }

    override fun onDataDownloadProgress(file: RemoteFile, progress: Long, outOf: Long) {
        // NO-Op
    }

    override fun onDataDownloadSuccess(file: RemoteFile, data: ByteArray) {
        if (data.size == 0) {
            // Last chunk has been read
            result.element = 0
        } else if (data.size <= buffer.size) {
            // Example: a 1000-byte chunk with a 4096-byte buffer gives result 1000 and fills
            // buffer[0..999], while the rest keeps its old bytes.
            result.element = data.size
            for (i in 0..data.size - 1) {
                buffer[i] = data[i]
            }
        } else {
            result.element = 0
        }
        countDownLatch.countDown()
    }
}
