/*
 * Curl write callback that streams each received chunk to an output stream. It stops the transfer
 * on a null chunk, a cancelled task or a failed write, or once an EXIF-only read passes its byte
 * limit.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.curl.Curl

import java.io.File
import java.io.IOException
import java.io.OutputStream

class CurlDownloadWriter(
    private val task: CoroutinesAsyncTask<*, *, *>?,
    private val outputStream: OutputStream,
    private val tempfile: File,
    private val readExif: Boolean,
    private val client: SMBRESTClient
) : Curl.Write {
    /**
     * Returning the chunk size continues the transfer; every stopping branch returns -1 instead.
     */
    override fun callback(ptr: ByteArray?): Int {
        return if (ptr == null) {
            -1
        } else {
            // On cancel the stream is closed and the partial temp file is removed; close errors
            // are ignored.
            if (task != null && task.isCancelled) {
                try {
                    outputStream.flush()
                    outputStream.close()
                } catch (e: IOException) {
                }
                tempfile.delete()
                -1
            } else {
                try {
                    // A failed write is printed and aborts the transfer.
                    outputStream.write(ptr, 0, ptr.size)
                } catch (e: IOException) {
                    e.printStackTrace()
                    return -1
                }
                if (readExif) {
                    // The counter lives on the client, so it adds up across callbacks. Two
                    // 65536-byte chunks reach exactly 131072, which still continues, and the next
                    // chunk aborts.
                    client.previewDownloadCounter += ptr.size
                }
                // When only reading EXIF data, abort after the first 128 KiB
                if (readExif && client.previewDownloadCounter > 131072) -1 else ptr.size
            }
        }
    }
}
