/*
 * Receives one downloaded chunk and copies it into a caller-supplied buffer at a fixed offset. It
 * reports the copied length through a shared IntRef and then counts down a latch, so a thread
 * waiting on that latch can read the result. The success and failure callbacks each count down
 * once; failure leaves bytesRead as it was, and progress callbacks do nothing.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class ChunkReader : AbstractPhotoSyncTransferClient.DownloadDataListener
{

    // Released once per success or failure callback.
    private val counter : CountDownLatch
    private val bytesRead : Ref.IntRef
    private val outgoing : ByteArray
    private val offset : Int

    constructor(
        counter : CountDownLatch,
        bytesRead : Ref.IntRef,
        outgoing : ByteArray,
        offset : Int) {
        this.counter = counter
        this.bytesRead = bytesRead
        this.outgoing = outgoing
        this.offset = offset
    }

    // DownloadDataListener
    override fun onDataDownloadSuccess(f: RemoteFile, data: ByteArray) {
        // bytesRead is 0 for empty data and for data larger than the buffer after offset, where
        // nothing is copied. Example: a 5000-byte chunk into a 4096-byte buffer gives 0.
        if (data.isEmpty())
        {
            bytesRead.element = 0
        }
        else if (data.size <= outgoing.size - offset) {
            // Example: a 1000-byte chunk at offset 96 in a 4096-byte buffer fits (1000 <= 4000)
            // and fills indices 96 to 1095.
            bytesRead.element = data.size
            System.arraycopy(data, 0, outgoing, offset, data.size)
        }
        else
        {
            bytesRead.element = 0
        }
        // Counting down after bytesRead is written means a thread returning from await sees the
        // final value.
        counter.countDown()
    }

    // DownloadDataListener
    override fun onDataDownloadFailure(f: RemoteFile, statusCode : Int, statusText : String) {
        counter.countDown()
    }

    // DownloadDataListener
    override fun onDataDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {

    }
}
