/*
 * Reports the result of a single-request file upload to an optional upload listener. Success
 * carries the file name, while failure carries the media file with a status code and a message.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class UploadFileCallback(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val fileName: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Transport errors are reported with status 400 and the exception's message.
        listener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.close()
            // Every 2xx status is reported as 200 "OK", after the unread response is closed.
            listener?.onFileUploadSuccess(fileName, 200, "OK")
        } else {
            response.body?.string()?.let {
                var error: Error? = null
                try {
                    // A parse IOException is swallowed, so the fixed "Error uploading file"
                    // message is used.
                    error = S3XMLParser.parseError(it)
                } catch (ex: IOException) {

                }
                if (error != null) {
                    listener?.onFileUploadFailure(mediaFile, response.code, error.message ?: "Error uploading file")
                } else {
                    listener?.onFileUploadFailure(mediaFile, response.code, "Error uploading file")
                }
            }
        }
    }
}
