/*
 * This OkHttp callback handles the answer to a direct upload started by client.directUpload. A 2xx
 * answer with a body resets the client's busycounter and reports success using fn. A 503 re-issues
 * the same upload through client.directUpload while busycounter is below 5. Every failure reaches
 * the listener with HTTP_BAD_REQUEST, and the server's error message is used when one can be
 * parsed. busycounter lives on the client, so every upload that uses the same client shares it.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import java.io.IOException
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The constructor keeps every argument of the original directUpload call, so a retry can repeat
 * that call unchanged.
 */
internal class B2UploadFileCallback(private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
                                    private val mediaFile: MediaFile,
                                    private val client: BackblazeRESTClient,
                                    private val bucketId: String,
                                    private val fn: String,
                                    private val fileLen: Long,
                                    private val localPath: String,
                                    private val prefix: String,
                                    private val creationDate: Date,
                                    private val changeListener: ProgressRequestEntity.UploadListener?
            ) : Callback {
    /**
     * Transport errors such as timeouts are also reported as HTTP_BAD_REQUEST, with the
     * exception's message.
     */
    override fun onFailure(call: Call, e: IOException) {
        listener?.onFileUploadFailure(mediaFile, HttpsURLConnection.HTTP_BAD_REQUEST, e.localizedMessage)
    }

    override fun onResponse(call: Call, response: Response) {
        if ( response.code >= 200 && response.code <= 299 ) {
            // success
            val responseData = response.body?.string()
            if ( responseData != null ) {
                val file: B2File = client.kotlinJSONMapper.readValue(responseData, B2File::class.java)
                // Resetting the counter gives the next busy period a fresh retry budget.
                client.busycounter = 0
                listener?.onFileUploadSuccess(fn, HttpsURLConnection.HTTP_OK, "ok");
                return
            }
            listener?.onFileUploadFailure(mediaFile, HttpsURLConnection.HTTP_BAD_REQUEST, "Error uploading file");
        } else {
            // Service busy: retry the upload a limited number of times
            if (response.code == 503) {
                // Starting from 0, the first five 503 answers each retry (the counter goes 1 to
                // 5), and a sixth sees 5 and falls through to the error report. The unread
                // response is closed before the retry.
                if (client.busycounter < 5) {
                    client.busycounter++
                    response.close()
                    // Each retry repeats the upload with the same arguments, listener and progress
                    // listener.
                    client.directUpload(bucketId, mediaFile, fn, fileLen, localPath,
                            prefix, creationDate, listener, changeListener)
                    return
                }
            }
            val responseData = response.body?.string()
            if (responseData != null) {
                val errorResponse: B2Error? = client.kotlinJSONMapper.readValue(responseData, B2Error::class.java)
                if (errorResponse != null ) {
                    // The status reported is always HTTP_BAD_REQUEST; only the message text comes
                    // from the server.
                    listener?.onFileUploadFailure(mediaFile, HttpsURLConnection.HTTP_BAD_REQUEST,
                            errorResponse.message ?: "Error uploading file");
                    return
                }
            }
            listener?.onFileUploadFailure(mediaFile, HttpsURLConnection.HTTP_BAD_REQUEST, "Error uploading file");
        }
    }
}
