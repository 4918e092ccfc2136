/*
 * Downloads a file's thumbnail on a separate thread while the calling thread blocks on a one-count
 * latch. The latch is passed to ThumbnailDownloadListener, and the wait ends only when it is
 * counted down. The task's cancel flag is checked both before and after the wait. Success is then
 * judged only by whether the target file exists.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch

internal fun OneDriveRESTClient.thumbnailFileDownload(
    task: CoroutinesAsyncTask<*, *, *>?,
    listener: AbstractPhotoSyncTransferClient.ThumbnailFileListener?,
    client: OneDriveRESTClient, targetFile: File?,
    file: RemoteFile
) {
    if (task != null && task.isCancelled) {
        listener?.onThumbnailFailure(-1, "Canceled")
        return
    }
    val latch = CountDownLatch(1)
    _createdOrReadFolder = ""
    if (targetFile != null) {
        // The download runs on a new thread, so the latch is the only link back to this caller.
        val dlt: Thread = Thread {
            client.downloadThumbnail(
                file,
                targetFile,
                ThumbnailDownloadListener(
                    latch,
                    task
                ),
                task
            )
        }
        dlt.start()
    } else {
        // nothing to download, so don't wait
        latch.countDown()
    }
    try {
        // An interrupt ends the wait early without error, and the code goes on to check the file.
        latch.await()
    } catch (injected: InterruptedException) {
    }
    if (task != null && task.isCancelled) {
        listener?.onThumbnailFailure(-1, "Canceled")
        return
    }
    // Success depends only on targetFile existing after the wait, not on any result from the
    // download call.
    if (targetFile != null && listener != null) {
        if (targetFile.exists()) {
            listener.onThumbnailSuccess(targetFile)
        } else {
            listener.onThumbnailFailure(-1, "File does not exist")
        }
    } else {
        listener?.onThumbnailFailure(-1, "File does not exist")
    }
}
