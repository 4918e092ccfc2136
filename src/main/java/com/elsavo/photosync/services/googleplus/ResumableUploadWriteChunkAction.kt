/*
 * Sends one chunk of a media file to a resumable upload URL once an access token is available.
 * execute works out how many bytes this chunk holds and whether it is the last one, reads them
 * from the file's stream into memory, and posts them with the session offset and an "upload" or
 * "upload, finalize" command. The call is stored on the client as uploadCall. It is enqueued with
 * a ResumableUploadWriteChunkCallback that receives the same session data plus the file length and
 * the last-chunk flag, so the reply decides the next step.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.util.FileUtil
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.min
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A 'writeChunk' action. The 'execute' method is triggered when
 * an access token was retrieved or refreshed.
 */
class ResumableUploadWriteChunkAction(
    private val mediaFile: MediaFile,
    private val chunkSize: Long,
    private val offset: Long,
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val client: GooglePlusRESTClient,
    private val uploadUrl: String,
    private val listener: GooglePlusRESTClient.ResumableUploadListener?
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        val fileLen: Long = mediaFile.calculateLength()
        var bufferSize = chunkSize.toInt()
        var done = false
        // Example: fileLen 1000 and chunkSize 400 give 400-byte chunks at offsets 0 and 400 and a
        // final 200-byte chunk at 800; a chunk that ends exactly at the file end also counts as
        // final.
        if (offset + chunkSize >= fileLen) {
            bufferSize = (fileLen - offset).toInt()
            done = true
        }
        // Progress is reported before sending, as the fraction of the file already uploaded,
        // capped at 1.0.
        changeListener?.onChange(min(offset.toDouble() / fileLen, 1.0))
        try {
            // A cancelled upload returns here without reading the file or calling any listener.
            if (client._canceledUpload) return
            val `in` = mediaFile.asInputStream
            // A null stream skips the block, and the elvis operator after it reports "Unable to
            // read" with code -1 instead.
            `in`?.use {
                val out = ByteArrayOutputStream(bufferSize)
                FileUtil.copyLarge(it, out, offset, bufferSize.toLong())
                val httpClient = client.newClient()
                client.uploadCall = httpClient.newCall(
                    Request.Builder()
                        .url(uploadUrl)
                        .addHeader("Authorization", "Bearer $accessToken")
                        .addHeader("User-Agent", PhotoSyncApp.getAppUserAgentString())
                        .addHeader("Content-Length", bufferSize.toString())
                        .addHeader("X-Goog-Upload-Command", if (done) "upload, finalize" else "upload")
                        .addHeader("X-Goog-Upload-Offset", offset.toString())
                        .post(
                            out.toByteArray()
                                .toRequestBody("application/octet-stream".toMediaType())
                        )
                        .build()
                )
                val call: Call = client.uploadCall!!
                call.enqueue(
                    ResumableUploadWriteChunkCallback(
                        uploadUrl,
                        chunkSize,
                        mediaFile,
                        client,
                        offset,
                        listener,
                        changeListener,
                        fileLen,
                        done
                    )
                )
            } ?: listener?.onResumableUploadFailure(-1, "Unable to read ${mediaFile.title}")
        } catch (iox: IOException) {
            listener?.onResumableUploadFailure(-1, PhotoSyncApp.getExceptionMessage(iox, "Error in resumableUploadWriteChunk"))
        }
    }
}
