/*
 * Downloads a OneDrive file, whole or as a byte range, into memory and hands the bytes to a
 * DownloadDataListener. execute builds a GET request for the file's download URL with the access
 * token, adds a Range header when length is positive, and enqueues it on the client's OkHttp
 * client. The response callback copies the body into a ByteArrayOutputStream in 64 KB reads,
 * reporting progress after each read and checking the optional task for cancellation. Each path
 * through the response callback closes the response and ends with one success or failure call.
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
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class DownloadContentTokenListener(
    private val listener: AbstractPhotoSyncTransferClient.DownloadDataListener?,
    private val remoteFile: RemoteFile,
    private val client: OneDriveRESTClient,
    private val length: Long,
    private val offset: Long,
    private val task: CoroutinesAsyncTask<*, *, *>?
    ) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
        override fun execute(accessToken: String?, ex: Exception?) {
            if (ex != null) {
                // Without a listener the download is still attempted
                listener?.let {
                    it.onDataDownloadFailure(remoteFile, -1, "Cannot refresh access token")
                    return
                }
            }

            val okHttpClient = client.newClient()
            // remoteFile must be a OneDriveFile, or this cast throws ClassCastException; the URL
            // is built from the client's Graph base URL.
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
                    Logger.getLogger(OneDriveRESTClient.TAG)
                        .error(
                            PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Cannot download file: "
                            )
                        )
                    listener?.onDataDownloadFailure(
                        remoteFile,
                        -1,
                        PhotoSyncApp.getExceptionMessage(e, "Cannot download file: ")
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val inputStream: InputStream? = response.body!!.byteStream()
                        val bufferSize = 64 * 1024
                        // Here length is still the constructor's requested length, because the
                        // local length below is not yet declared; it only sets the buffer's
                        // starting capacity, so a whole-file request (length 0) starts empty and
                        // grows.
                        val bytes = ByteArrayOutputStream(length.toInt())

                        var read = ByteArray(bufferSize)
                        var totalRead = 0L

                        // From here on, length shadows the constructor field and holds the byte
                        // count of the latest read.
                        var length: Int = 0
                        try {
                            while (inputStream!!.read(read).also({ length = it }) != -1) {
                                bytes.write(read, 0, length)
                                totalRead += length
                                // Cancelling stops the HTTP call and leaves the loop. Progress is not
                                // reported once the task is cancelled.
                                if (task != null && task!!.isCancelled()) {
                                    httpCall?.cancel()
                                    break
                                } else {
                                    // The total passed is remoteFile.length, the whole file's
                                    // size, even when only a range was requested.
                                    listener?.onDataDownloadProgress(
                                        remoteFile,
                                        totalRead,
                                        remoteFile!!.length
                                    )
                                }
                            }
                        } catch (e: IOException) {
                            // On a read error the bytes collected so far are dropped and the
                            // listener gets failure code -1.
                            response.close()
                            Logger.getLogger(OneDriveRESTClient.TAG)
                                .error(
                                    PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "Cannot download file: "
                                    )
                                )
                            listener?.onDataDownloadFailure(
                                remoteFile,
                                -1,
                                PhotoSyncApp.getExceptionMessage(e, "Cannot download file: ")
                            )
                            return
                        }
                        response.close()
                        // Checked again after the loop so that a cancelled download reports
                        // "Canceled" rather than passing partial data to onDataDownloadSuccess.
                        if (task != null && task!!.isCancelled()) {
                            listener?.onDataDownloadFailure(remoteFile, -1, "Canceled")
                            return
                        }
                        listener?.onDataDownloadSuccess(remoteFile, bytes.toByteArray())
                    } else {
                        // Non-2xx statuses are reported with code -1 and the HTTP reason phrase,
                        // not the status code.
                        val message = "Cannot download file: " + response.message
                        Logger.getLogger(OneDriveRESTClient.TAG)
                            .error(PhotoSyncApp.getLogInfo() + message)
                        response.close()
                        listener?.onDataDownloadFailure(remoteFile, -1, message)
                    }
                }

            })

        }

    }
