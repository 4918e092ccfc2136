/*
 * Streams a download response into a temporary file and reports the outcome to a
 * DownloadFileListener. A non-2xx reply or a transport error reports status -1, and a read or
 * write error deletes the partial file before reporting. The optional task is polled during the
 * copy, and its call is cancelled when the task is. The task is checked again after the copy, so a
 * cancelled download is reported as a failure rather than a success.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.apache.log4j.Logger

internal class TempfileDownloadCallback(private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, private val remotefile: RemoteFile, private val tmpfile: File, private val task: CoroutinesAsyncTask<*, *,*>?, private val downloadCall: Call?): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(AbstractPhotoSyncTransferClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error generating bitmap: "))
        listener?.onFileDownloadFailure(remotefile, -1, PhotoSyncApp.getExceptionMessage(e, "Error generating bitmap: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            ("Error generating bitmap: " + response.message).also {
                Logger.getLogger(AbstractPhotoSyncTransferClient.TAG).error(PhotoSyncApp.getLogInfo() + it)
                listener?.onFileDownloadFailure(remotefile, -1, it)
                response.close()
                return
            }
        }
        response.body!!.also {
            it.byteStream().also { b ->
                try { FileOutputStream(tmpfile).use {fileOutputStream ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        // Copies in 4096-byte chunks; read gives the number of bytes filled, or -1
                        // at end of stream.
                        val read = b.read(buffer)
                        if (read == -1) {
                            break
                        }
                        fileOutputStream.write(buffer, 0, read)
                        task?.also { t ->
                            if (t.isCancelled()) {
                                // Only the call is cancelled here; the task check after the copy
                                // decides whether the result counts as a failure.
                                downloadCall?.cancel()
                            }
                        }
                    }
                    // use closes the file stream when this block exits, right after the response
                    // is closed here.
                    response.close()
                } } catch (e: IOException) {
                    response.close()
                    // The partly written file is removed so a failed download leaves no truncated
                    // file behind.
                    tmpfile.delete()
                    listener?.onFileDownloadFailure(remotefile, -1, PhotoSyncApp.getExceptionMessage(e, "Error generating bitmap: "))
                    return
                }
                task?.also { t ->
                    if (t.isCancelled()) {
                        // A cancelled download may be incomplete, so discard the file
                        tmpfile.delete()
                        listener?.onFileDownloadFailure(remotefile, -1, "Download cancelled")
                        return
                    }
                }
                listener?.onFileDownloadSuccess(remotefile, 0, "success")
            }
        }
    }
}
