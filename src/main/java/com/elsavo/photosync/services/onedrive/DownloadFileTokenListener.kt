/*
 * Downloads a OneDrive file, whole or as a byte range, straight into downloadedFile and reports
 * through a DownloadFileListener. execute builds an authenticated GET for the file's download URL,
 * with a Range header when length is positive, and enqueues it. The response callback streams the
 * body into a FileOutputStream in 4 KB reads, reporting progress and checking the optional task
 * for cancellation after each read. On a network error, a read error or cancellation,
 * downloadedFile is deleted so no partial file is left; a non-2xx response goes to the listener
 * without the file being opened.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DownloadFileTokenListener(
    private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?,
    private val remoteFile: RemoteFile,
    private val client: OneDriveRESTClient,
    private val length: Long,
    private val offset: Long,
    private val downloadedFile: File,
    private val task: CoroutinesAsyncTask<*, *, *>?
    ) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
        override fun execute(accessToken: String?, ex: Exception?) {
            if (ex != null) {
                // Without a listener the download is still attempted
                listener?.let {
                    it.onFileDownloadFailure(remoteFile, -1, "Cannot refresh access token")
                    return
                }
            }

            val okHttpClient = client.newClient()
            // The cast throws ClassCastException unless remoteFile is a OneDriveFile.
            val url: String = (remoteFile as OneDriveFile).getDownloadUrl(client.getGraphBaseUrl())
            val downloadRequestBuilder: Request.Builder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.getAppUserAgentString())

            var httpCall: Call?

            if (length > 0) {
                val request: Request = downloadRequestBuilder
                    .header("range", "bytes=" + offset + "-" + (offset + length - 1))
                    .get()
                    .build()

                httpCall = okHttpClient.newCall(request)
            } else {
                val request: Request = downloadRequestBuilder
                    .get()
                    .build()

                httpCall = okHttpClient.newCall(request)
            }

            httpCall!!.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Deletes downloadedFile although nothing was written to it in this call, so a
                    // file that existed beforehand is removed too.
                    downloadedFile.delete()
                    Logger.getLogger(OneDriveRESTClient.TAG)
                        .error(
                            PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Cannot download file: "
                            )
                        )
                    listener?.onFileDownloadFailure(
                        remoteFile,
                        -1,
                        PhotoSyncApp.getExceptionMessage(e, "Cannot download file: ")
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val inputStream = response.body!!.byteStream()
                        val bufferSize = 4 * 1024
                        // Opening the stream creates or truncates downloadedFile, so earlier
                        // contents are replaced rather than appended to.
                        val outputStream = FileOutputStream(downloadedFile)

                        var read = ByteArray(bufferSize)
                        var totalRead = 0L

                        // This local length shadows the constructor's requested length and holds
                        // the byte count of the latest read.
                        var length: Int = 0
                        try {
                            while (inputStream!!.read(read).also({ length = it }) != -1) {
                                outputStream.write(read, 0, length)
                                totalRead += length
                                // On cancellation the call is cancelled and the loop ends; the
                                // partial file is handled once the streams are closed.
                                if (task != null && task!!.isCancelled()) {
                                    httpCall?.cancel()
                                    break
                                } else {
                                    listener?.onFileDownloadProgress(
                                        remoteFile,
                                        totalRead,
                                        remoteFile!!.length
                                    )
                                }
                            }
                        } catch (e: IOException) {
                            // The file stream is closed before the partial file is deleted.
                            outputStream.close()
                            response.close()
                            downloadedFile.delete()
                            Logger.getLogger(OneDriveRESTClient.TAG)
                                .error(
                                    PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "Cannot download file: "
                                    )
                                )
                            listener?.onFileDownloadFailure(
                                remoteFile,
                                -1,
                                PhotoSyncApp.getExceptionMessage(e, "Cannot download file: ")
                            )
                            return
                        }
                        outputStream.close()
                        response.close()
                        // Cancellation is checked after both streams are closed, so the truncated
                        // file is deleted and the listener gets "Canceled" instead of success.
                        if (task != null && task!!.isCancelled()) {
                            downloadedFile.delete()
                            listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
                            return
                        }
                        // Reports the literal 200 and "success" rather than response.code, even
                        // when a range request is answered with 206.
                        listener?.onFileDownloadSuccess(remoteFile, 200, "success")
                    } else {
                        // Sends code -1 and the reason phrase; downloadedFile is not touched on
                        // this path.
                        val message = "Cannot download file: " + response.message
                        response.close()
                        Logger.getLogger(OneDriveRESTClient.TAG)
                            .error(PhotoSyncApp.getLogInfo() + message)
                        listener?.onFileDownloadFailure(remoteFile, -1, message)
                    }
                }

            })         }
    }
