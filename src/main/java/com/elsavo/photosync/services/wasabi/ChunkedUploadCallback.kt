/*
 * Handles the reply to one part of a multipart upload and starts the next part. On a 2xx reply it
 * stores the part's ETag in the shared checksums map under the part index. It then either asks the
 * client to upload part chunkIndex + 1 with the same map and listeners, or reports the completed
 * map once the bytes sent reach the file size. Failures come from transport errors or from S3
 * error XML.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import java.util.Date
import java.util.HashMap
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ChunkedUploadCallback(
    private val listener: WasabiRESTClient.IChunkedUploadListener?,
    private val checksums: HashMap<Int, String?>,
    private val chunkIndex: Int,
    private val chunkSize: Long,
    private val chunkLen: Ref.LongRef,
    private val filesize: Long,
    private val client: WasabiRESTClient,
    private val mediaFile: MediaFile,
    private val fn: String,
    private val localpath: String,
    private val folder: String,
    private val creationDate: Date?,
    private val uploadId: String,
    private val changeListener: ProgressRequestEntity.UploadListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener?.onChunkedUploadFailure(Exception(e.localizedMessage))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            // A missing ETag header is stored as an empty string. Parts are numbered from 1, which
            // matches the offset formula below.
            val etag = response.header("ETag", "") ?: ""
            checksums[chunkIndex] = etag
            response.close()
            // This sums the bytes covered so far. For example, with chunkSize 5 MB, part 3 and
            // chunkLen 2 MB, the total is 2*5+2 = 12 MB. If filesize is 12 MB, no further part is
            // requested.
            if ((chunkIndex - 1) * chunkSize + chunkLen.element < filesize) {
                // Continue uploading parts
                client.chunkedUpload(mediaFile, fn, localpath, folder, creationDate, filesize, uploadId, chunkIndex + 1, chunkSize, checksums, listener, changeListener)
            } else {
                // The listener receives the same map that every part callback wrote into.
                listener?.onChunkedUploadSuccess(checksums)
            }
        } else {
            response.body?.let {
                val s = it.string()
                val error = try {
                    S3XMLParser.parseError(s)
                } catch (e: IOException) {
                    null
                }
                if (error != null) {
                    listener?.onChunkedUploadFailure(Exception(error.message ?: "Error uploading file"))
                    return
                }
                listener?.onChunkedUploadFailure(Exception("Error uploading file"))
            }
        }
    }
}
