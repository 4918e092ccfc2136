/*
 * Translates a delete-object reply into delete listener calls with a status code and a message.
 * Transport IOExceptions report code 400 with the exception text. 2xx replies report 200 "OK".
 * Other replies pass the real HTTP code with the S3 error message or a generic one.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.s3.S3XMLParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteRemoteFileCallback(private val listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        listener?.onFileDeleteFailure(400, e.localizedMessage)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code in 200..299) {
            response.close()
            listener?.onFileDeleteSuccess(200, "OK")
        } else {
            response.body?.let {
                val s = it.string()
                val error = try {
                    S3XMLParser.parseError(s)
                } catch (e: IOException) {
                    null
                }
                if (error != null) {
                    // error.message may be null, so a fallback text is supplied.
                    listener?.onFileDeleteFailure(response.code, error.message ?: "Error deleting file")
                    return
                }

                listener?.onFileDeleteFailure(response.code, "Error deleting file")
            }
        }
    }

}
