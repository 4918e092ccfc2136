/*
 * Uploads one numbered part of a B2 large file and drives the rest of the upload from its
 * callback. After a successful part it either asks the client for part partIndex + 1 or, for the
 * last part, calls b2_finish_large_file. Parts therefore run strictly one after another, and each
 * part's SHA-1 is appended to the shared checksums list in part order. The client's busycounter
 * and uploadCall are shared state: the first limits retries on 503 replies, and the second always
 * holds the part currently in flight.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.httptools.HashedFileInputStreamRequestBody
import com.elsavo.httptools.TransferProgressRequestBody
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Date
import java.util.HashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

/**
 * Part size of 5 × 1024 × 1024 bytes. It also sets each part's starting offset.
 */
private const val MULTIPART_CHUNK_SIZE = 5242880L

class B2UploadPartTask(
    private val partIndex: Int,
    private val fileLen: Long,
    private val uploadUrl: String,
    private val uploadToken: String,
    private val f: File,
    private val client: BackblazeRESTClient,
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val b2file: B2File,
    private val checksums: ArrayList<String>,
    private val fn: String,
    private val localpath: String,
    private val prefix: String,
    private val creationDate: Date
) {
    operator fun invoke() {
        var len = MULTIPART_CHUNK_SIZE

        // the last part only holds the remaining bytes
        if (partIndex* MULTIPART_CHUNK_SIZE > fileLen) {
            len = fileLen - (partIndex - 1.toLong()) * MULTIPART_CHUNK_SIZE
        }
        // no query parameters are sent, all values go into the headers
        val queryParams: MutableMap<String, String> = HashMap()
        val upUrl = URL(uploadUrl)
        var requestParams: MutableMap<String, String> = HashMap()
        requestParams["Authorization"] = uploadToken
        requestParams["X-Bz-Part-Number"] = partIndex.toString()

        // The extra 40 bytes make room for the part's SHA-1 as 40 hex digits.
        val contentLength = len + 40
        requestParams["Content-Length"] = contentLength.toString()
        val httpUrl = upUrl.toHttpUrlOrNull()
        val builder = httpUrl!!.newBuilder()
        for ((key, value) in queryParams) {
            builder.addQueryParameter(key, value)
        }
        // This header value tells B2 that the SHA-1 follows the part data in the body instead of
        // sitting in the header.
        val sha1 = "hex_digits_at_end"
        requestParams["X-Bz-Content-Sha1"] = sha1
        // Byte offset where this part starts in f. Part 3 starts at 10,485,760.
        val offset = (partIndex - 1.toLong()) * MULTIPART_CHUNK_SIZE
        val body = TransferProgressRequestBody(
            HashedFileInputStreamRequestBody(
                f,
                offset,
                len,
                true
            )
        )
        {
            // Reports progress over the whole file. For part 2 with 1,000,000 bytes sent of
            // 12,000,000, it gives (5,242,880 + 1,000,000) / 12,000,000 ≈ 0.52.
            current, total -> changeListener?.onChange(((partIndex-1)*MULTIPART_CHUNK_SIZE+current).toDouble()/ fileLen)
        }
        val requestBuilder = Request.Builder()
            .url(builder.build())
            .method("POST", body)
        for ((key, value) in requestParams) {
            requestBuilder.addHeader(key, value)
        }
        val request = requestBuilder.build()
        val call: Call = client.getRESTClient().newCall(request)
        client.uploadCall = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A transport failure is reported once, with no retry.
                listener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.code in 200..299) {
                    response.body?.let {
                        var body = it.string()
                        val b2uploadpart = client.kotlinJSONMapper.readValue(body, B2UploadPart::class.java)
                        // A successful part resets the retry budget, so the limit of 5 counts only
                        // consecutive 503 replies.
                        client.busycounter = 0
                        // More parts remain while this part ends before fileLen. Part 2 of
                        // 12,000,000 ends at 10,485,760, which continues the chain. Part 3 ends at
                        // exactly 12,000,000, which finishes it.
                        if ((partIndex - 1.toLong()) * MULTIPART_CHUNK_SIZE + len < fileLen) {
                            checksums.add(b2uploadpart.contentSha1!!)
                            client.chunkedUpload(b2file, partIndex + 1, checksums, mediaFile, f, fn, localpath, prefix, creationDate, fileLen, listener, changeListener)
                        } else {
                            //finished
                            checksums.add(b2uploadpart.contentSha1!!)
                            // Sends the fileId with the full ordered list of part checksums.
                            client.b2_finish_large_file(b2file.fileId!!, checksums, object : BackblazeRESTClient.IB2FinishLargeFileListener {
                                override fun onFinishLargeFileFailure(e: Exception) {
                                    listener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage)
                                }

                                override fun onFinishLargeFileSuccess(file: B2File?) {
                                    listener?.onFileUploadSuccess(fn, 200, "ok")
                                }
                            })
                        }
                        // Returning here means the failure report below runs only when a 2xx reply
                        // has no body.
                        return
                    }

                    listener?.onFileUploadFailure(mediaFile, 400, "Error uploading file")
                } else if (response.code == 503 && client.busycounter < 5) {
                    // server busy: retry the same part
                    ++client.busycounter
                    // The response is closed before the same partIndex is requested again.
                    response.close()
                    client.chunkedUpload(b2file, partIndex, checksums, mediaFile, f, fn, localpath, prefix, creationDate, fileLen, listener, changeListener)
                } else {
                    response.body?.let {
                        val body = it.string()
                        // The error body is read as B2Error, and a missing message falls back to a
                        // generic text.
                        val b2error = client.kotlinJSONMapper.readValue(body, B2Error::class.java)
                        listener?.let { l ->
                            val msg = if (b2error != null) { b2error.message ?: "Error uploading file" } else "Error uploading file"
                            // Every failure is reported with 400, whatever HTTP status the server
                            // sent.
                            l.onFileUploadFailure(mediaFile, 400, msg)
                        }
                    } ?: listener?.onFileUploadFailure(mediaFile, 400, "Error uploading file")
                }
            }
        })
    }
}
