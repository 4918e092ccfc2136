/*
 * Dispatches on the result of an SMB version check, and only the SMBv2-or-higher path reads a
 * chunk, storing the byte count returned by readChunkSMB2 in downloadCounter. Each callback counts
 * down the latch, which releases the waiting thread.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.media.RemoteFile

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal class ReadChunkListener(
    private val countdownLatch: CountDownLatch,
    private val downloadCounter: Ref.IntRef,
    private val client: SMBRESTClient,
    private val file: RemoteFile,
    private val bytes: ByteArray,
    private val position: Long,
    private val off: Int,
    private val len: Int
) :
    SMBRESTClient.SMBVersionListener {
    override fun onRequiresSMBv1() {
        // No read happens here, so downloadCounter keeps whatever value the caller gave it.
        countdownLatch.countDown()
    }

    override fun onRequiresSMBv2OrHigher() {
        // smb2 lib read command
        downloadCounter.element = client.readChunkSMB2(file, bytes, position, off, len)
        countdownLatch.countDown()
    }

    override fun onError(error: Error) {
        countdownLatch.countDown()
    }
}
