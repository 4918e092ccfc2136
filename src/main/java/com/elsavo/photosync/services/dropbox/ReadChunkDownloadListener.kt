/*
 * Copies one downloaded chunk into the caller's buffer b and counts the latch down when done.
 * result.element gets the number of bytes copied: 0 for empty data or data longer than b. For
 * example, a 4096-byte b and 1000 received bytes gives 1000, copied from offset 0.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ReadChunkDownloadListener(private val countdownlatch: CountDownLatch,
                                val result: Ref.IntRef, val b: ByteArray
)
    : AbstractPhotoSyncTransferClient.DownloadDataListener
{
    override fun onDataDownloadProgress(
        f: RemoteFile,
        downloaded: Long,
        total: Long
    )
    {
    }


    override fun onDataDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String)
    {
        // On failure result is left as it was, so the caller sees its initial value.
        countdownlatch.countDown()
    }

    override fun onDataDownloadSuccess(f: RemoteFile, data: ByteArray)
    {
        if (data.size == 0)
            result.element = 0
        else if (data.size > b.size)
            result.element = 0
        else
        {
            result.element = data.size
            data.copyInto(b, 0, 0, data.size)
        }
        countdownlatch.countDown()
    }

}
