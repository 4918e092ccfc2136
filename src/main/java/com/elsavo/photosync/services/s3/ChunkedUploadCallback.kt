/*
 * Handles the reply to one part of a multipart upload. A 2xx reply records the part's ETag in the
 * checksums map, which is shared across the whole chain. It then either asks the client to send
 * the next part or, once the bytes sent reach the file size, hands all checksums to the listener.
 * Any other reply, or a transport error, ends the chain with one failure.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.ProgressRequestEntity
import java.io.IOException
import java.util.Date
import java.util.HashMap
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ChunkedUploadCallback(
    private val listener: S3RESTClient.IChunkedUploadListener?,
    private val checksums: HashMap<Int, String>,
    private val chunkIndex: Int,
    private val chunkSize: Long,
    private val chunkLen: Ref.LongRef,
    private val filesize: Long,
    private val client: S3RESTClient,
    private val mediaFile: MediaFile,
    private val fileName: String,
    private val localPath: String,
    private val folder: String,
    private val creationDate: Date,
    private val uploadId: String,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        listener?.onChunkedUploadFailure(Exception(e.localizedMessage))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            val etag = response.header("ETag", "")
            // A missing ETag is stored as an empty string, so every uploaded index still has an
            // entry.
            checksums[chunkIndex] = etag ?: ""
            response.close()
            // Parts are numbered from 1, so the bytes covered are the full parts before this one
            // plus chunkLen; e.g. chunkSize 5 MB, index 3 and chunkLen 2 MB give 12 MB, and a 12
            // MB file stops the chain.
            if ((chunkIndex - 1) * chunkSize + chunkLen.element < filesize) {
                client.chunkedUpload(mediaFile, fileName, localPath, folder, creationDate, filesize, uploadId, chunkIndex + 1, chunkSize, checksums, listener, changeListener)
            } else {
                listener?.onChunkedUploadSuccess(checksums)
            }
        } else {
            response.body?.string()?.let {
                var error: Error? = null
                try {
                    error = S3XMLParser.parseError(it)
                } catch (ex: IOException) {
                }
                if (error != null) {
                    listener?.onChunkedUploadFailure(Exception(error.message ?: "Error uploading file"))
                } else {
                    listener?.onChunkedUploadFailure(Exception("Error uploading file"))
                }
            }
        }
    }

}
