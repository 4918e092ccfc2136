/*
 * Fetches the leading part of a remote file with downloadPeek over SMB2 and writes the received
 * bytes into responseFile. Progress is summed into downloadSize, and result becomes true only on
 * success. The latch is counted down on both success and failure, so a thread waiting on it
 * resumes after either outcome. The output stream is closed on success, on failure and on
 * cancellation.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.libsmb2.SMBDownloadPeekListener
import com.elsavo.photosync.media.RemoteFile

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal suspend fun readExifThumbnailV2(
    responseFile: File,
    client: SMBRESTClient,
    file: RemoteFile,
    task: CoroutinesAsyncTask<*, *, *>?,
    downloadSize: Ref.LongRef,
    countdownLatch: CountDownLatch,
    result: Ref.BooleanRef
) {
    val stream: OutputStream = responseFile.outputStream()
    client.getSMB2().downloadPeek(
        client.SMBUrl(file.fullpath),
        client._domain ?: "",
        client._username ?: "",
        client._password ?: "",
        131072L,
        object : SMBDownloadPeekListener {
            override fun onDownload(data: ByteArray?) {
                if (data != null) stream.write(data)
            }

            override fun onProgress(bytesSent: Long): Int {
                // On cancellation the stream is closed and 1 is returned instead of 0. The bytes
                // of that call are not added to downloadSize, and the latch is not counted down
                // here.
                if (task != null && task.isCancelled) {
                    try {
                        stream.flush()
                        stream.close()
                    } catch (e: IOException) {
                        // Ignore
                    }
                    return 1
                }
                downloadSize.element += bytesSent
                return 0
            }

            override fun onDownloadSuccess(peekSize: Long) {
                try {
                    stream.flush()
                    stream.close()
                } catch (e: IOException) {
                    // Ignore
                }
                result.element = true
                countdownLatch.countDown()
            }

            override fun onDownloadFailure(statusCode: Int, statusMessage: String?) {
                try {
                    stream.flush()
                    stream.close()
                } catch (e: IOException) {
                    // Ignore
                }
                countdownLatch.countDown()
            }
        })
}
