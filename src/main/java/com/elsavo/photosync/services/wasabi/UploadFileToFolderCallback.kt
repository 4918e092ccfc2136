/*
 * Converts the reply to a single-request file upload into upload listener calls. Success carries
 * the remote file name with 200 "OK". Failures carry the media file, an HTTP code (400 for
 * transport errors) and the S3 error message or a generic one.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadFileToFolderCallback(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val fn: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        listener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.close()
            listener?.onFileUploadSuccess(fn, 200, "OK")
        } else {
            response.body?.let {
                val s = it.string()
                // The error XML is parsed from the body string. An IOException while parsing falls
                // back to the generic message below.
                val error = try {
                    S3XMLParser.parseError(s)
                } catch (e: IOException) {
                    null
                }
                if (error != null) {
                    listener?.onFileUploadFailure(mediaFile, response.code, error.message ?: "Error uploading file")
                    return
                }

                listener?.onFileUploadFailure(mediaFile, response.code, "Error uploading file")
            }
        }
    }

}
