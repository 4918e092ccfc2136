/*
 * Handles the reply to one chunk POST of a resumable upload and drives the chain of chunks. A
 * successful chunk reports progress and then either finishes with the last chunk's offset and the
 * response body, or asks the client to write the next chunk at offset + chunkSize. An HTTP error
 * is parsed the same way the session callbacks do it: a 401 with a token refresh resends the same
 * chunk, and anything else fails. A network failure saves the session as an interrupted upload.
 * Unless the upload was cancelled, it then resends the same chunk until the per-file error count
 * in client.resumeErrors reaches 10.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.ProgressRequestEntity
import java.io.IOException
import java.util.Date
import kotlin.math.min
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class ResumableUploadWriteChunkCallback(
    private val uploadUrl: String,
    private val chunkSize: Long,
    private val mediaFile: MediaFile,
    private val client: GooglePlusRESTClient,
    private val offset: Long,
    private val listener: GooglePlusRESTClient.ResumableUploadListener?,
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val fileLen: Long,
    private val done: Boolean
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG)
            .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in resumableUploadWriteChunk"))
        // Store the current upload data
        // So in case the connection drops it is possible to continue
        try {
            // The record holds the time in milliseconds, the session URL, the chunk size and the
            // file's selection identifier; the offset is not part of it.
            val upload = JSONObject()
            upload.put("timestamp", Date().time)
            upload.put("url", uploadUrl)
            upload.put("chunksize", chunkSize)
            upload.put("file", mediaFile.getSelectionIdentifier())
            val interruptedUploads = client.interruptedUploads
            client.saveInterruptedUpload(interruptedUploads, upload)
        } catch (ex: JSONException) {
        }
        // After a cancel, neither a retry nor a failure callback happens.
        if (!client._canceledUpload) {
            // Give it some more tries
            var numberOfErrors: Int
            numberOfErrors = if (client.resumeErrors.containsKey(mediaFile.getSelectionIdentifier())) {
                client.resumeErrors[mediaFile.getSelectionIdentifier()]!!
            } else {
                0
            }
            numberOfErrors++
            client.resumeErrors[mediaFile.getSelectionIdentifier()] = numberOfErrors
            // Failures 1 through 9 resend the chunk at the same offset; the 10th clears the counts
            // of every file, not just this one, and reports failure.
            if (numberOfErrors < 10) {
                client.resumableUploadWriteChunk(uploadUrl, chunkSize, offset, mediaFile, listener, changeListener)
            } else {
                client.resumeErrors.clear()
                listener?.onResumableUploadFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in resumableUploadWriteChunk"))
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            var responseString = ""
            // With length 0, responseString stays empty.
            if (response.body!!.contentLength() != 0L) {
                responseString = response.body!!.string()
            }
            response.close()
            var message = "Error in resumableUploadWriteChunk"
            if (!response.isSuccessful) {

                // The body is parsed only on error; on success the raw string is passed to the
                // listener unchanged.
                val jsonResponse: JSONObject = try {
                    JSONObject(responseString)
                } catch (ex: JSONException) {
                    JSONObject()
                }
                var errorCode = -1
                try {
                    if (jsonResponse.optJSONObject("error") != null) {
                        message = jsonResponse.optJSONObject("error")
                            ?.optString("message")!!
                        errorCode = jsonResponse.optJSONObject("error")
                            ?.optString("code")
                            ?.toIntOrNull() ?: -1
                    }
                } catch (er: NullPointerException) {
                }
                // The retry reuses the same offset, so no bytes are skipped after a token refresh.
                if ((errorCode == 401 || response.code == 401) && client.updateToken(false) != null) {
                    // Try again
                    client.resumableUploadWriteChunk(uploadUrl, chunkSize, offset, mediaFile, listener, changeListener)
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.logInfo + jsonResponse)
                    listener?.onResumableUploadFailure(errorCode, message)
                }
            } else {
                // Without a listener, a successful chunk neither reports progress nor requests the
                // next chunk.
                if (listener != null) {
                    // Example: offset 400, chunkSize 400 and fileLen 1000 give 0.8; the final
                    // chunk at 800 gives 1.2, which is capped to 1.0.
                    changeListener?.onChange(min((offset + chunkSize).toDouble() / fileLen, 1.0))
                    if (done) {
                        listener.onResumableUploadSuccess(offset, responseString)
                    } else {
                        client.resumableUploadWriteChunk(
                            uploadUrl,
                            chunkSize,
                            offset + chunkSize,
                            mediaFile,
                            listener,
                            changeListener
                        )
                    }
                }
            }
        } catch (ignored: JSONException) {
        }
    }
}
