/*
 * Downloads a remote file into a temp file and hands it to the client's full-screen preview
 * processing, reporting progress, success or failure to the preview listener. It reads the length
 * first, then either delegates to the client's curl download with a CurlFullScreenPreviewListener
 * or copies the file itself through an SMB input stream in 64 KiB chunks. The task's cancel flag
 * is checked before starting, on every chunk and after the copy. Each cancel deletes the temp file
 * and reports failure with code -1.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.UnknownHostException

import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream

import org.apache.log4j.Logger

class FullScreenPreviewDownloader(
    private val task: CoroutinesAsyncTask<*, *, *>?,
    private val tempfile: File,
    private val listener: AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener?,
    private val remoteFile: RemoteFile,
    private val client: SMBRESTClient
) {
    suspend fun run() {
        if (task != null && task.isCancelled) {
            tempfile.delete()
            listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
            return
        }
        // The length is fetched up front because the curl listener reports it as the total instead
        // of curl's own figure.
        val len = client.getLength(remoteFile.fullpath)
        if (client.usecurl) {
            client.curl_download(remoteFile, tempfile, CurlFullScreenPreviewListener(task, tempfile, listener, remoteFile, client, len), false, task)
        } else {
            var `in`: SmbFileInputStream? = null
            var out: FileOutputStream? = null
            try {
                // The URL is the client's base URL with the file's full path appended, opened with
                // the client's authentication.
                val f = SmbFile(client.BASE_URL + remoteFile.fullpath, client.authentication)
                // Create an InputStream object from SmbFileInputStream
                `in` = SmbFileInputStream(f)
                // Create an OutputStream object
                out = FileOutputStream(tempfile)
                // Write the contents of the InputStream to the OutputStream
                val b = ByteArray(65536)
                var n = 0
                var processedBytes: Long = 0
                // read returns -1 at end of stream; n holds the byte count of the last read, which
                // may be smaller than the buffer.
                while (`in`.read(b).also { n = it } != -1) {
                    if (task != null && task.isCancelled) {
                        // Clears the client's _cancel flag as part of handling this cancel.
                        client._cancel = false
                        out.flush()
                        out.close()
                        `in`.close()
                        tempfile.delete()
                        listener?.onFileDownloadFailure(remoteFile, -1, "canceled")
                        return
                    }
                    out.write(b, 0, n)
                    processedBytes += n.toLong()
                    // The listener must be non-null here, and the total is queried from the SMB
                    // file again on each chunk. A 200000-byte file reports 65536, 131072, 196608,
                    // then 200000.
                    listener!!.onFileDownloadProgress(remoteFile, processedBytes, f.length())
                }
                out.flush()
                out.close()
                `in`.close()
                // A cancel that arrives after the last chunk still discards the finished file.
                if (task != null && task.isCancelled) {
                    tempfile.delete()
                    listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
                } else {
                    client.processFileForFullScreenPreview(remoteFile, tempfile)
                    listener?.onFileDownloadSuccess(remoteFile, 0, "success")
                }
            } catch (e: FileNotFoundException) {
                val message = e.message ?: "File not found exception"
                Logger.getLogger(SMBRESTClient.TAG).error(
                    PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Error creating preview: "
                    )
                )
                listener?.onFileDownloadFailure(remoteFile, -1, message)
            } catch (e: MalformedURLException) {
                val message = e.message ?: "Malformed URL"
                Logger.getLogger(SMBRESTClient.TAG).error(
                    PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Error creating preview: "
                    )
                )
                listener?.onFileDownloadFailure(remoteFile, -1, message)
            } catch (e: SmbException) {
                val message = e.message ?: "SMB exception"
                Logger.getLogger(SMBRESTClient.TAG).error(
                    PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Error creating preview: "
                    )
                )
                listener?.onFileDownloadFailure(remoteFile, -1, message)
            } catch (e: UnknownHostException) {
                val message = e.message ?: "Unknown host exception"
                Logger.getLogger(SMBRESTClient.TAG).error(
                    PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Error creating preview: "
                    )
                )
                listener?.onFileDownloadFailure(remoteFile, -1, message)
            } catch (e: IOException) {
                val message = e.message ?: "Download remote file to temp file: I/O exception"
                Logger.getLogger(SMBRESTClient.TAG).debug(
                    PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Error creating preview: "
                    )
                )
                listener?.onFileDownloadFailure(remoteFile, -1, message)
            } finally {
                // Closing again is harmless after a normal finish, and it releases the streams
                // when an exception interrupted the copy.
                try { out?.close() } catch (e: IOException) { }
                try { `in`?.close() } catch (e: IOException) { }
            }
        }
    }
}
