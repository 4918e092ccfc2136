/*
 * OkHttp callbacks and listener adapters that turn Box REST replies into the app's listener
 * events. A directory listing is paged: LoadDirectoryCallback calls BoxRESTClient.loadDirectory
 * again with a larger offset and the same list. A thumbnail is streamed into a file, which
 * ThumbnailProgressListener decodes and deletes. Several listeners count down a CountDownLatch so
 * a blocked thread can wait for an asynchronous call, getting results through lambdas or a shared
 * exception list. Transport failures with no HTTP response are reported with status -1.
 */
package com.elsavo.photosync.services.box

import android.graphics.Bitmap
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.SendListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Reply of the token revocation.
 */
internal class RevokeCallback(private val listener: BoxRESTClient.RevokeListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot revoke token: "))
        // The message that was logged is also the one the listener receives.
        listener?.onRevokeFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot revoke token: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            listener?.onRevokeSuccess()
        } else {
            listener?.onRevokeFailure(response.code, response.message)
        }
        // The body is never read, so the response is closed after either branch.
        response.close()
    }
}

/**
 * Reads one page of a folder listing into files. While Box reports more entries than have been
 * read, the next page is requested; the listener hears of the whole list once.
 */
internal class LoadDirectoryCallback(
    private val listener: BoxRESTClient.LoadDirectoryListener?,
    private val foldersOnly: Boolean,
    private val client: BoxRESTClient,
    private val parentname: String,
    private val files: ArrayList<BoxFile>,
    private val localpath: String?,
    private val offset: Int
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: "))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: "))
    }

    override fun onResponse(call: Call, response: Response) {
        // On this path the body is never read, so the response is closed before returning.
        if (!response.isSuccessful) {
            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.logInfo + "loadDirectory: " + response.message)
            listener?.onLoadDirectoryFailure(response.code, response.message)
            response.close()
            return
        }
        try {
            val json = JSONObject(response.body!!.string())
            response.close()
            val entries = json.optJSONArray("entries")
            val count = entries?.length() ?: 0
            for (i in 0 until count) {
                // Entries that are not objects are skipped but still counted, so the offset
                // follows Box's own paging.
                val entry = entries!!.optJSONObject(i) ?: continue
                val type = entry.optString("type")
                // Any item type other than file or folder is dropped.
                if (type != "file" && type != "folder") {
                    continue
                }
                if (foldersOnly && type != "folder") {
                    continue
                }
                val file = BoxFile(entry)
                // The parent name is set after construction because the entry JSON does not carry
                // it.
                file.parentName = parentname
                files.add(file)
            }
            val totalCount = json.optInt("total_count", 0)
            // Example: offset 0 with 100 entries and total_count 250 requests offset 100, then
            // 200. At 250, 250 < 250 fails, so success is reported. The count > 0 check ends the
            // paging if Box returns an empty page early.
            val nextOffset = offset + count
            if (count > 0 && nextOffset < totalCount) {
                // The same files list is passed on, so each page adds to it and the listener gets
                // one combined list.
                client.loadDirectory(localpath, foldersOnly, files, nextOffset, listener, parentname)
            } else {
                listener?.onLoadDirectorySuccess(files)
            }
        } catch (e: JSONException) {
            // A parse error reports the reply's HTTP status, a successful one here, along with the
            // exception text.
            listener?.onLoadDirectoryFailure(response.code, PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: "))
        }
    }
}

/**
 * Lets a thread wait for a directory load; a failure is kept for the waiter.
 */
internal class LoadDirectoryThreadListener(
    private val latch: CountDownLatch,
    private val exceptions: ArrayList<RemoteDirectoryLoadException>
) : BoxRESTClient.LoadDirectoryListener {
    /**
     * The list is not kept here. The waiting thread only learns that the load ended.
     */
    override fun onLoadDirectorySuccess(files: ArrayList<BoxFile>) {
        latch.countDown()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // The failure is recorded before the countdown, so the thread released by await sees it.
        exceptions.add(RemoteDirectoryLoadException(statusCode.toString(), statusText))
        latch.countDown()
    }
}

/**
 * Saves the thumbnail image of the reply in targetFile.
 */
internal class ThumbnailCallback(
    private val listener: AbstractPhotoSyncTransferClient.ThumbnailFileListener?,
    private val targetFile: File?,
    private val task: CoroutinesAsyncTask<*, *, *>?,
    private val downloadCall: Call?
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Any partial thumbnail file is removed before the failure is reported.
        targetFile?.delete()
        listener?.onThumbnailFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot download thumbnail: "))
    }

    override fun onResponse(call: Call, response: Response) {
        // Box answers 202 or 302 while no thumbnail exists yet; only 200 carries the image.
        if (response.code != 200 || targetFile == null) {
            // A null target file is also reported as a failure, carrying the reply's status code.
            listener?.onThumbnailFailure(response.code, response.message)
            response.close()
            return
        }
        try {
            val inputStream = response.body!!.byteStream()
            // use closes the output stream even when a read or write throws.
            FileOutputStream(targetFile).use { outputStream ->
                val buf = ByteArray(4096)
                var n: Int
                while (inputStream.read(buf).also { n = it } != -1) {
                    // Cancellation is checked after each read of up to 4096 bytes. The call is
                    // cancelled and the loop ends, leaving a partial file that is deleted below.
                    if (task != null && task.isCancelled) {
                        downloadCall?.cancel()
                        break
                    }
                    outputStream.write(buf, 0, n)
                }
            }
            response.close()
            // Checked again after the loop, so a cancel ends as a "Canceled" failure and its
            // partial file is deleted.
            if (task != null && task.isCancelled) {
                targetFile.delete()
                listener?.onThumbnailFailure(-1, "Canceled")
            } else {
                listener?.onThumbnailSuccess(targetFile)
            }
        } catch (e: IOException) {
            // On an I/O error the response is closed and the partial file removed before the
            // failure is reported.
            response.close()
            targetFile.delete()
            listener?.onThumbnailFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot download thumbnail: "))
        }
    }
}

/**
 * Copies a downloaded range into the caller's buffer and reports how many bytes it holds.
 */
internal class ReadChunkListener(
    private val latch: CountDownLatch,
    private val bytesRead: (Int) -> Unit,
    private val b: ByteArray
) : AbstractPhotoSyncTransferClient.DownloadDataListener {
    override fun onDataDownloadSuccess(f: RemoteFile, data: ByteArray) {
        // At most b.size bytes are copied, starting at index 0 of b. For example, 10000 bytes of
        // data into an 8192-byte buffer reports 8192.
        val count = Math.min(data.size, b.size)
        data.copyInto(b, 0, 0, count)
        bytesRead(count)
        latch.countDown()
    }

    override fun onDataDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
        // A failure reports -1 as the byte count and then releases the waiter.
        bytesRead(-1)
        latch.countDown()
    }

    override fun onDataDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
    }
}

/**
 * Hands the thumbnail bitmap to a waiting thread.
 */
internal class AsThumbnailListener(
    private val result: (Bitmap?) -> Unit,
    private val latch: CountDownLatch
) : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {
    override fun onSuccess(bitmap: Bitmap) {
        // The bitmap is handed over before the countdown. On failure result is never called, so
        // the waiter's value stays as it was.
        result(bitmap)
        latch.countDown()
    }

    override fun onFailure(statusCode: Int, statusText: String) {
        latch.countDown()
    }
}

/**
 * Passes a progressive thumbnail on; failures are reported with status code 4.
 */
internal class ProgressiveThumbnailRemoteListenerAdapter(
    private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener
) : ProgressiveThumbnailRemoteListener {
    override fun onSuccess(bmp: Bitmap?) {
        // A null bitmap counts as a failure and is reported with code 4, as other failures are.
        if (bmp != null) {
            listener.onSuccess(bmp)
        } else {
            listener.onFailure(4, "no progressive image found")
        }
    }

    override fun onFailure(errMessage: String) {
        listener.onFailure(4, errMessage)
    }
}

/**
 * Decodes the downloaded thumbnail file, deletes it and reports the bitmap.
 */
internal class ThumbnailProgressListener(
    private val targetFile: File,
    private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener
) : AbstractPhotoSyncTransferClient.ThumbnailFileListener {
    override fun onThumbnailSuccess(thumb: File) {
        // The bitmap is decoded from targetFile, not from the thumb argument, and the file is
        // deleted whether decoding works or not.
        val bmp = BitmapUtil.fromFile(targetFile)
        targetFile.delete()
        if (bmp != null) {
            listener.onSuccess(bmp)
        } else {
            listener.onFailure(-1, "Cannot decode file to bitmap")
        }
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        // The file is deleted on failure as well, so no temporary thumbnail is left behind.
        targetFile.delete()
        listener.onFailure(statusCode, statusText)
    }
}

/**
 * Only releases the thread that waits for the thumbnail file.
 */
internal class ReadExifThumbnailListener(private val latch: CountDownLatch) : AbstractPhotoSyncTransferClient.ThumbnailFileListener {
    override fun onThumbnailSuccess(thumb: File) {
        // The result is not passed on. Both outcomes only release the waiting thread.
        latch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        latch.countDown()
    }
}

/**
 * Overwrite mode: a file of the same name is replaced as a new version of it, otherwise the file
 * is uploaded as new.
 */
internal class BoxRESTClientFindFileListener(
    private val client: BoxRESTClient,
    private val mediaFile: MediaFile,
    private val fileName: String,
    private val folderId: String,
    private val creationDate: Date?,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val sendListener: SendListener?
) : AbstractPhotoSyncTransferClient.FindFileListener {
    override fun onFindFileSuccess(file: RemoteFile?) {
        // The additional information is hidden before either upload starts.
        sendListener?.onHideAdditionalInformation()
        // Only a non-directory BoxFile is replaced, using its id and etag. A null result, or a
        // folder with the same name, leads to a new upload.
        if (file is BoxFile && !file.isDirectory) {
            client.uploadExistingFileToFolder(mediaFile, fileName, folderId, creationDate, file.fullpath, file.etag,
                listener, changeListener, sendListener)
        } else {
            client.uploadNewFileToFolder(mediaFile, fileName, folderId, creationDate, listener, changeListener, sendListener)
        }
    }

    override fun onFindFileFailure(statusCode: Int, statusText: String) {
        // A failed lookup is reported as an upload failure, carrying the lookup's status.
        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }
}
