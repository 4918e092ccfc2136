/*
 * Streams a thumbnail response body into targetFile in 4096-byte blocks, polling the optional task
 * for cancellation after each block. The latch is counted down on a network failure, on an
 * unsuccessful status, and in the finally block after copying. Partial or cancelled files are
 * deleted there before the waiter is released.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch

internal class PCloudThumbnailCallback(private val countdownlatch: CountDownLatch, private val targetFile: File, private val task: CoroutinesAsyncTask<*, *, *>?, private val downloadCall: Call) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error generating bitmap"))
        countdownlatch.countDown()
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status writes nothing to targetFile; the response is closed and the waiter is
        // released at once.
        if (!response.isSuccessful) {
            val errtext = "Error generating bitmap: " + response.message
            Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errtext)
            response.close()
            countdownlatch.countDown()
            return
        }
        val reader = response.body!!.byteStream()
        val writer = FileOutputStream(targetFile)
        val buf = ByteArray(4096)
        var read: Int
        var completed = false
        try {
            while (reader.read(buf).also { read = it } != -1) {
                writer.write(buf, 0,  read)

                // The cancellation check runs only after a block is written, so a task cancelled
                // mid-read is noticed once the current block finishes.
                task?.let {
                    if (task.isCancelled) {
                        // task has been cancelled - stop the download
                        downloadCall.cancel()
                    }
                }
            }
            // Set only when the loop reaches end of stream; an exception skips it, and the finally
            // block then deletes the partial file.
            completed = true
        } finally {
            writer.close()
            response.close()

            // A cancelled task or a failed read can leave a partial file, so it is removed after
            // the response is closed.
            if (!completed) {
                targetFile.delete()
            }
            // Checked again so a task cancelled after the last block still loses its file, even
            // when completed is true.
            task?.let {
                if (task.isCancelled) {
                    // file should be deleted
                    targetFile.delete()
                }
            }

            // count down
            countdownlatch.countDown()
        }
    }
}
