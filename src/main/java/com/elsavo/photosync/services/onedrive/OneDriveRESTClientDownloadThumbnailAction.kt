/*
 * Downloads a thumbnail for a OneDrive file into downloadedFile once an access token is available,
 * and reports progress, success or failure through the optional DownloadFileListener. execute is
 * the entry point. It stops early on a token error or a cancelled task, then takes one of two
 * asynchronous OkHttp paths. When the file offers a thumbnail URL, the bytes are streamed straight
 * into downloadedFile. Otherwise the full file is streamed into a temporary file, decoded into a
 * Bitmap and re-encoded as JPEG into downloadedFile. The task's cancellation flag is polled before
 * the request and between chunks, and failure paths that have already written data delete it
 * before reporting.
 */
package com.elsavo.photosync.services.onedrive

import android.graphics.Bitmap
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.apache.log4j.Logger

/**
 * Holds everything one download needs. The listener and task may be null, in which case reporting
 * or cancellation checks are skipped. downloadedFile is written, overwritten or deleted here
 * depending on the outcome.
 */
internal class OneDriveRESTClientDownloadThumbnailAction(private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, private val remoteFile: RemoteFile, private val task: CoroutinesAsyncTask<*, *, *>?, private val client: OneDriveRESTClient, private val downloadedFile: File) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    /**
     * Returns as soon as the request is enqueued. Every later result arrives on OkHttp's callback
     * threads, so listener methods may run off the caller's thread.
     */
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            // without a listener the download is still attempted
            listener?.let {
                it.onFileDownloadFailure(remoteFile, -1, "Cannot refresh access token")
                return
            }
        }

        if (task != null && task.isCancelled) {
            listener?.onFileDownloadFailure(remoteFile, -1, "Cancelled")
            return
        }

        // The cast throws ClassCastException for any RemoteFile that is not a OneDriveFile. That,
        // and any other exception raised while building or enqueuing the request, lands in the
        // outer catch, which deletes downloadedFile and reports the message. After the cast,
        // remoteFile is smart-cast to OneDriveFile for the rest of this block, which is why the
        // later calls need no cast.
        try {
            // see if we have a thumbnail URL

            if ((remoteFile as OneDriveFile).getThumbnailUrl(client.getGraphBaseUrl()) != null) {
                // yes we do, so we can just download the thumbnail

                val request = Request.Builder()
                        .url(remoteFile.getThumbnailUrl(client.getGraphBaseUrl()))
                        .header("Authorization", "Bearer $accessToken")
                        .header("User-Agent", PhotoSyncApp.appUserAgentString)
                        .get()
                        .build()

                val downloadCall = client.newClient().newCall(request)
                downloadCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Removes whatever the target path already holds, so a failed transport
                        // leaves no file behind for the caller to mistake for a thumbnail.
                        downloadedFile.delete()
                        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                        listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // Only 2xx responses are copied. Anything else is logged with the HTTP
                        // reason phrase and reported as a failure with code -1.
                        if (response.isSuccessful) {
                            // open input stream
                            val inputStream = response.body!!.byteStream()
                            // open output stream
                            val outputStream = FileOutputStream(downloadedFile)

                            // copy the data with a certain buffer size
                            val buffer = ByteArray(4096)
                            // totalRead is a Long so byte counts above Int.MAX_VALUE cannot
                            // overflow. It goes into each progress report with remoteFile.length
                            // as the expected total; for example, after three full 4096-byte
                            // chunks the listener sees 12288.
                            var totalRead = 0L
                            var readCount: Int
                            try {
                                while (inputStream.read(buffer).also { readCount = it } != -1) {
                                    outputStream.write(buffer, 0, readCount)
                                    totalRead += readCount.toLong()

                                    // Cancellation is polled after each chunk is written. The HTTP
                                    // call is cancelled and the loop exits, leaving a partial file
                                    // that is deleted once the streams are closed below.
                                    if (task != null && task.isCancelled) {
                                        downloadCall?.cancel()
                                        break
                                    }
                                    else {
                                        listener?.onFileDownloadProgress(remoteFile, totalRead, remoteFile.length)
                                    }
                                }
                            } catch (e: IOException) {
                                // On a read or write error both streams are closed and the partial
                                // file is removed before the failure is reported, so no
                                // half-written thumbnail is left at downloadedFile.
                                outputStream.close()
                                response.close()
                                downloadedFile.delete()
                                Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                                listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                                return
                            }

                            // close streams
                            response.close()
                            outputStream.close()
                            // Runs after both streams are closed, so the file is no longer open
                            // when it is deleted. This is where a break caused by cancellation in
                            // the loop becomes the "Canceled" failure.
                            if (task != null && task.isCancelled) {
                                // delete the downloaded file
                                downloadedFile.delete()
                                listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
                                return
                            }
                            // This path reports code 0 on success, whereas the full-download path
                            // below reports 200.
                            listener?.onFileDownloadSuccess(remoteFile, 0, "success")
                        } else {
                            val errormessage = "Cannot download file: " + response.message
                            response.close()
                            Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errormessage)
                            listener?.onFileDownloadFailure(remoteFile, -1, errormessage)
                            return
                        }
                    }
                })
            } else {

                // no we don't have, so we need to do it the hard way

                // get a temporary file storage to download the file temporarily
                // and then use BitmapUtil to calculate the correct thumbnail

                val temporaryFile = TemporaryDataManager.getTemporaryFile("jpg")
                // Fetches the whole original file through getDownloadUrl rather than a ready-made
                // thumbnail, so the thumbnail has to be produced locally from it.
                val httpClient = client.newClient()
                val request = Request.Builder()
                        .url(remoteFile.getDownloadUrl(client.getGraphBaseUrl()))
                        .header("Authorization", "Bearer $accessToken")
                        .header("User-Agent", PhotoSyncApp.appUserAgentString)
                        .get()
                        .build()
                val downloadCall = httpClient.newCall(request)
                downloadCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Only the temporary file is removed here, because downloadedFile has not
                        // been touched on this path yet.
                        temporaryFile?.delete()
                        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                        listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            // open input stream
                            val inputStream = response.body!!.byteStream()
                            // open output stream
                            val outputStream = FileOutputStream(temporaryFile)

                            // copy the (image) data with a certain buffer size,
                            // stopping on a single read of 128k or more
                            val buffer = ByteArray(4096)
                            var totalRead = 0L
                            var readCount: Int
                            try {
                                while (inputStream.read(buffer).also { readCount = it } != -1) {
                                    if (readCount < 128 * 1024) {
                                        outputStream.write(buffer, 0, readCount)
                                        totalRead += readCount

                                        // Once cancelled, the call is cancelled and the copy
                                        // stops, so progress reports stop.
                                        if (task != null && task.isCancelled) {
                                            downloadCall?.cancel()
                                            break
                                        } else {
                                            listener?.onFileDownloadProgress(remoteFile, totalRead, remoteFile.length)
                                        }
                                    } else {
                                        break
                                    }
                                }
                            } catch (e: IOException) {
                                // Mirrors the error handling of the thumbnail path, but cleans up
                                // the temporary file instead of downloadedFile.
                                outputStream.close()
                                response.close()
                                temporaryFile?.delete()
                                Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                                listener?.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "))
                                return
                            }

                            // close streams
                            response.close()
                            outputStream.close()
                            if (temporaryFile != null) {
                                // The cancel check comes before any decoding, so a cancelled task
                                // never produces or replaces downloadedFile.
                                if (task != null && task.isCancelled) {
                                    // delete the downloaded file
                                    temporaryFile.delete()
                                    listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
                                    return
                                }

                                // now create a thumbnail from the downloaded image

                                var preloadedBitmap: Bitmap? = null
                                var written = false
                                // The extension decides the decoding route. Lowercasing makes
                                // "PNG" and "png" take the same branch.
                                val extension = remoteFile.getExtension().lowercase()
                                val isPNG = extension == "png"

                                // The size tested is the byte count actually copied to disk. For
                                // example, a 300 KB JPEG (307200 ≥ 131072 bytes) goes through
                                // progressiveImage, while a 100 KB JPEG or a PNG of any size goes
                                // to decodeFile.
                                if (!isPNG && temporaryFile.length() >= 128 * 1024) {
                                    // only do this for larger non-PNG images,
                                    // using the progressiveImage method of BitmapUtil
                                    try {
                                        val inputStream = FileInputStream(temporaryFile)
                                        // Open and read errors are only printed, which leaves
                                        // preloadedBitmap null so the failure is reported further
                                        // down.
                                        preloadedBitmap = BitmapUtil.progressiveImage(inputStream)
                                        inputStream.close()
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                    // delete the temporary file
                                    temporaryFile.delete()

                                    // If no bitmap came back, downloadedFile is not written, and
                                    // failure is reported below.
                                    if (preloadedBitmap != null) {
                                        var out: FileOutputStream? = null
                                        try {
                                            out = FileOutputStream(downloadedFile)
                                            // The bitmap is encoded as JPEG at quality 100.
                                            // written is true only when compress reports success;
                                            // any exception leaves it false, so the target file is
                                            // deleted below.
                                            written = preloadedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        } finally {
                                            try {
                                                out?.close()
                                            } catch (e: IOException) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                } else {
                                    // PNG or image size is less than 128k
                                    // so just decode the downloaded file
                                    preloadedBitmap = BitmapUtil.decodeFile(temporaryFile, 500, false)
                                    // delete the temporary file
                                    temporaryFile.delete()

                                    // the target file is created even if decoding failed; it is
                                    // deleted below when nothing was written to it
                                    var out: FileOutputStream? = null
                                    try {
                                        out = FileOutputStream(downloadedFile)
                                        // When preloadedBitmap is null the ?. call yields null,
                                        // which is not equal to true, so written stays false.
                                        written = preloadedBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, out) == true
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    } finally {
                                        try {
                                            out?.close()
                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }

                                // Success is reported once the temporary file is gone, only if a
                                // bitmap was written; otherwise the target file is removed.
                                if (written) {
                                    listener?.onFileDownloadSuccess(remoteFile, 200, "success")
                                } else {
                                    // Removes the target, which on the small-image branch may have
                                    // been created empty by the FileOutputStream above.
                                    downloadedFile.delete()
                                    listener?.onFileDownloadFailure(remoteFile, -1, "Cannot create thumbnail")
                                }
                            }
                        } else {
                            // Unlike the thumbnail path, this branch does not touch
                            // downloadedFile, since nothing was written to it.
                            val errormessage = "Cannot download file: " + response.message
                            Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errormessage)
                            listener?.onFileDownloadFailure(remoteFile, -1, errormessage)
                            return
                        }
                    }
                })
            }
        }
        catch (e: Exception) {
            // Reached only for exceptions thrown synchronously in execute. Errors inside the
            // callbacks are handled there and never propagate to this catch.
            downloadedFile.delete()
            val errormessage = e.message ?: "Error in download"
            Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errormessage)
            listener?.onFileDownloadFailure(remoteFile, -1, errormessage)
        }
    }
}
