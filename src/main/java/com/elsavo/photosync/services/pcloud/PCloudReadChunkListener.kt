/*
 * Hands one downloaded chunk back to a thread blocked on the latch: the chunk is copied into the
 * caller's buffer b, and its length is written to result, which acts as an out-parameter.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch

internal class PCloudReadChunkListener(val countdownlatch: CountDownLatch, val result: Ref.IntRef, val b: ByteArray) : AbstractPhotoSyncTransferClient.DownloadDataListener {
    /**
     * A failure leaves result as the caller set it.
     */
    override fun onDataDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    override fun onDataDownloadSuccess(f: RemoteFile, data: ByteArray) {

        if (data.size == 0) {
            // end of file
            result.element = 0
        } else {
            // For example, a 1000-byte chunk into a 4096-byte b sets result to 1000; an empty or
            // oversized chunk gives 0.
            if (data.size <= b.size) {
                result.element = data.size
                // copy to result buffer
                System.arraycopy(data, 0, b, 0, data.size)
            } else {
                // result buffer too small
                result.element = 0
            }
        }
        // count down
        countdownlatch.countDown()
    }

    override fun onDataDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {

    }
}
