/*
 * Downloads a Drive file, or just a byte range of it, into memory and hands the bytes to
 * onDataDownloadSuccess. Chunking, progress reporting, cancellation checks and error mapping
 * follow the same pattern as createFullScreenPreview, but nothing is written to disk. Cancellation
 * is only reported from the MEDIA_COMPLETE state, and that report replaces delivery of the bytes.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.media.MediaHttpDownloader
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException

internal suspend fun GoogleDriveRESTClient.downloadGoogleDriveData(
    bytesToDownload: Long,
    file: RemoteFile,
    offset: Long,
    listener: AbstractPhotoSyncTransferClient.DownloadDataListener?,
    task: CoroutinesAsyncTask<*, *, *>?
) {
    try {
        // bytesToDownload only sets the buffer's starting capacity, which grows as needed. A
        // negative value makes this constructor throw IllegalArgumentException, and the handler
        // below reports that as a credentials error.
        val outputStream = ByteArrayOutputStream(bytesToDownload.toInt())
        val request = driveService!!.files()[(file as GoogleDriveFile).fileId]

        // Set chunk size to 1MB
        request.mediaHttpDownloader.setChunkSize(1048576)

        // Set the range to download only certain bytes
        if (bytesToDownload > 0) {
            // The range end is inclusive: offset 100 with bytesToDownload 50 requests bytes 100
            // through 149. A zero or negative bytesToDownload leaves the range unset, so the whole
            // file is fetched.
            request.mediaHttpDownloader.setContentRange(offset, offset + bytesToDownload - 1)
        }
        request.mediaHttpDownloader.setProgressListener { downloader ->
            when (downloader.downloadState) {
                MediaHttpDownloader.DownloadState.MEDIA_IN_PROGRESS -> {
                    if (task != null && task.isCancelled) {
                        outputStream.close()
                    } else {
                        listener?.onDataDownloadProgress(
                            file,
                            downloader.numBytesDownloaded,
                            file.length
                        )
                    }
                }
                MediaHttpDownloader.DownloadState.MEDIA_COMPLETE -> {
                    if (task != null && task.isCancelled) {
                        outputStream.close()
                        listener?.onDataDownloadFailure(file, -1, "Canceled")
                    } else {
                        listener?.onDataDownloadProgress(file, file.length, file.length)

                        // toByteArray returns everything written so far, which for a range request
                        // is just that slice.
                        listener?.onDataDownloadSuccess(file, outputStream.toByteArray())
                    }
                }
                else -> {
                }
            }
        }


        request.executeMediaAndDownloadTo(outputStream)
    } catch (ex: FileNotFoundException) {
        listener?.onDataDownloadFailure(
            file,
            -1,
            ex.message ?: "File not found exception"
        )
    } catch (ex: IllegalArgumentException) {
        listener?.onDataDownloadFailure(
            file,
            -1,
            ex.message ?: "Credendials error, please re-authenticate"
        )
    } catch (ex: IOException) {
        listener?.onDataDownloadFailure(
            file,
            -1,
            ex.message ?: "I/O Exception"
        )
    }

}
