/*
 * Converts the reply to a delete request into status-code callbacks on an optional delete
 * listener.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class DeleteRemoteFileCallback(private val listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Transport errors are reported with status 400 and the exception's message.
        listener?.onFileDeleteFailure(400, e.localizedMessage)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.close()
            // Every 2xx status, such as 204, is reported as 200 "OK".
            listener?.onFileDeleteSuccess(200, "OK")
        } else {
            response.body?.string()?.let {
                var error: Error? = null
                try {
                    error = S3XMLParser.parseError(it)
                } catch (ex: IOException) {

                }
                if (error != null) {
                    // Failure keeps the real status code. It uses the parsed message, or fixed
                    // text when that message is null.
                    listener?.onFileDeleteFailure(response.code, error.message ?: "Error deleting file")
                } else {
                    listener?.onFileDeleteFailure(response.code, "Error deleting file")
                }
            }
        }
    }
}
