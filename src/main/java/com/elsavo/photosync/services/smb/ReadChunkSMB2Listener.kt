/*
 * Collects chunked SMB2 download data into a caller-owned array and releases a latch when the
 * download ends, whether it succeeds or fails.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBDownloadListener

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal class ReadChunkSMB2Listener(
    private val bytes: ByteArray,
    private val downloadCounter: Ref.IntRef,
    private val len: Int,
    private val countdownLatch: CountDownLatch
) : SMBDownloadListener {
    override fun onProgress(bytesSent: Long): Int {
        return 0
    }

    override fun onDownload(data: ByteArray?) {
        if (data != null) {
            // Each chunk is appended at the running offset, so chunks of 100 and then 50 bytes
            // land at 0 and 100, leaving the counter at 150. A chunk that runs past the array's
            // end makes arraycopy throw.
            System.arraycopy(data, 0, bytes, downloadCounter.element, data.size)
            downloadCounter.element += data.size
        }
    }

    override fun onDownloadSuccess() {
        countdownLatch.countDown()
    }

    override fun onDownloadFailure(statusCode: Int, errorMessage: String?) {
        countdownLatch.countDown()
    }
}
