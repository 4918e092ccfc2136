/*
 * Uploads one fixed-size slice of a media file with a PUT to an upload URL and then chains the
 * next slice, so a large file goes out as one request per part. The client calls execute once an
 * access token is available. On a successful response the listener asks the client to upload part
 * + 1 and reports progress to the change listener, and the final outcome goes to the upload file
 * listener.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener
import java.io.DataInputStream
import java.io.IOException
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONObject

/**
 * PerformActionWithAccessTokenListener that uploads a single chunk of the file to [url]
 * and, on success, asks the client to upload the next chunk.
 */
class ChunkUploadActionListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val part: Int,
    private val fileLen: Long,
    private val client: OneDriveRESTClient,
    private val url: String,
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val fn: String,
    private val targetDir: String,
    private val creationDate: Date,
    private val sendListener: SendListener?
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        // A token error stops this part only when an upload listener is set to hear it.
        if (ex != null) {
            if (listener != null) {
                listener.onFileUploadFailure(mediaFile, -1, "Cannot refresh access token")
                return
            }
        }

        // Size of a single upload chunk in bytes
        val BLOCKSIZE = 8388608L
        try {
            val inputStream = mediaFile.asInputStream!!
            // The stream is opened fresh for each part, so the bytes of earlier parts are skipped.
            val startRange = part * BLOCKSIZE
            inputStream.skip(startRange)
            val endRange = (part + 1) * BLOCKSIZE - 1
            // The last part holds only the remaining bytes: fileLen 20,000,000 and part 2 give
            // startRange 16,777,216 and endRange 25,165,823, which is past the end, so the part is
            // 3,222,784 bytes.
            val partFileLen = if (endRange >= fileLen) fileLen - startRange else BLOCKSIZE
            val buffer = ByteArray(partFileLen.toInt())
            DataInputStream(inputStream).readFully(buffer)
            inputStream.close()

            // This is checked after reading and before sending, so a cancelled upload sends
            // nothing and reports no outcome.
            if (client._canceledUpload) {
                return
            }

            val httpClient = client.newClient()
            val result = JSONObject()
            val body = buffer.toRequestBody("application/octet-stream".toMediaType())
            val requestBuilder = Request.Builder().header("User-Agent", PhotoSyncApp.getAppUserAgentString())

            // The range end is inclusive and clamped to the last byte, giving bytes
            // 16777216-19999999/20000000 in the example.
            val lastRange = if (endRange >= fileLen) fileLen - 1 else endRange
            val rangeString = String.format("bytes %1\$d-%2\$d/%3\$d", startRange, lastRange, fileLen)
            client.uploadCall = httpClient.newCall(
                requestBuilder.header("Content-Range", rangeString).url(url).put(body).build()
            )
            client.uploadCall!!.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error uploading data chunk: "))
                    listener?.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Error uploading data chunk: "))
                }

                override fun onResponse(call: Call, response: Response) {
                    // A non-2xx status ends the whole upload, and no further parts are requested.
                    if (!response.isSuccessful) {
                        val code = response.code
                        val message = response.message
                        response.close()
                        listener?.onFileUploadFailure(mediaFile, code, message)
                    } else {
                        val responseBody = response.body!!
                        val responseString = responseBody.string()
                        response.close()
                        // More parts remain while this part ends before the last byte: with
                        // fileLen 20,000,000, parts 0 and 1 end below 19,999,999, and part 2 does
                        // not.
                        if ((part + 1) * BLOCKSIZE - 1 < fileLen - 1) {
                            if (changeListener != null) {
                                // Reports the share sent before this part, so part 1 of the
                                // example reports about 0.42.
                                changeListener.onChange(
                                    (part * BLOCKSIZE).toDouble() / fileLen.toDouble()
                                )
                            }
                            client.uploadRangeWithUrl(
                                mediaFile, fileLen, fn, targetDir, url, part + 1,
                                creationDate, listener, changeListener, sendListener
                            )
                        } else {
                            if (changeListener != null) {
                                changeListener.onChange(1.0)
                            }
                            listener?.onFileUploadSuccess(fn, response.code, responseString)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // A missing input stream or a read error lands here and is reported with status -1.
            val errorMessage = e.message ?: "Error in file upload"
            Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + errorMessage)
            listener?.onFileUploadFailure(mediaFile, -1, errorMessage)
        }
    }
}
