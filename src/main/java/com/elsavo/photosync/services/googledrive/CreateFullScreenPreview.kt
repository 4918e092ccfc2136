/*
 * Downloads a Drive file into tempfile in 1 MB chunks and reports progress and outcome through the
 * listener. The finished file goes to processFileForFullScreenPreview before success is reported.
 * Cancellation of task is checked before the stream opens and again on each progress event, and a
 * cancelled download deletes tempfile. A FileNotFoundException, IllegalArgumentException or
 * IOException raised inside the try is reported as onFileDownloadFailure with code -1.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.media.MediaHttpDownloader
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

internal suspend fun GoogleDriveRESTClient.createFullScreenPreview(
    task: CoroutinesAsyncTask<*, *, *>?,
    tempfile: File?, listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?, file: RemoteFile
) {
    try {

        // A task cancelled beforehand is reported as a failure without opening a stream or sending
        // a request.
        if (task != null && task.isCancelled) {
            tempfile?.delete()
            listener?.onFileDownloadFailure(file, -1, "Canceled")
            return
        }
        // Opening the stream creates or truncates tempfile, and the finally below closes it on
        // every path out of the inner try.
        val outputStream: OutputStream = FileOutputStream(tempfile)
        try {

        // driveService must be set and file must be a GoogleDriveFile. Otherwise this line throws
        // an exception that none of the catches below handles.
        val request = driveService!!.files()[(file as GoogleDriveFile).fileId]
        // 1048576 bytes is 1 MB, so the downloader fetches and reports progress one megabyte at a
        // time.
        request.mediaHttpDownloader.setChunkSize(1048576)
        request.mediaHttpDownloader.setProgressListener { downloader ->
            when (downloader.downloadState) {
                MediaHttpDownloader.DownloadState.MEDIA_IN_PROGRESS -> {
                    if (task != null && task.isCancelled) {
                        // Later writes to the closed stream throw IOException, which ends the
                        // download through the outer IOException handler.
                        outputStream.close()
                        tempfile?.delete()
                    } else {
                        listener?.onFileDownloadProgress(
                            file,
                            downloader.numBytesDownloaded,
                            file.length
                        )
                    }
                }
                MediaHttpDownloader.DownloadState.MEDIA_COMPLETE -> {
                    if (task != null && task.isCancelled) {
                        tempfile?.delete()
                        listener?.onFileDownloadFailure(file, -1, "Canceled")
                    } else {
                        listener?.onFileDownloadProgress(file, file.length, file.length)
                        // Success is reported only after processing returns, so the listener sees
                        // the already processed tempfile.
                        processFileForFullScreenPreview(file, tempfile)
                        listener?.onFileDownloadSuccess(file, 0, "success")
                    }
                }
                else -> {
                }
            }
        }


        request.executeMediaAndDownloadTo(outputStream)
        } finally {
            // This can run after the progress listener has already closed the stream, and closing
            // a FileOutputStream twice does nothing.
            outputStream.close()
        }

    } catch (ex: FileNotFoundException) {
        listener?.onFileDownloadFailure(
            file,
            -1,
            ex.message ?: "File not found exception"
        )
    } catch (ex: IllegalArgumentException) {
        // An IllegalArgumentException without a message is presented as a credentials problem.
        listener?.onFileDownloadFailure(
            file,
            -1,
            ex.message ?: "Credentials error, please re-authenticate"
        )
    } catch (ex: IOException) {
        listener?.onFileDownloadFailure(
            file,
            -1,
            ex.message ?: "I/O Exception"
        )
    }
}
