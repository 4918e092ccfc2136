/*
 * Reports the outcome of an asynchronous delete request to the optional listener, logging
 * transport errors with the file id.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONObject

class DeleteFileCallback(val fileId: String, val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val message = "Error deleting file $fileId"
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, message))
        if (listener != null) {
            listener?.onJSONObjectResponseFailure(-1, message)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is never read, so the response is closed at once; its status code and message
        // can still be read after closing.
        response.close()
        if (response.isSuccessful) {
            if (listener != null) {
                // Success carries no data, so an empty JSONObject is sent.
                listener?.onJSONObjectResponseSuccess(JSONObject())
            }
        }else {
            if (listener != null) {
                listener?.onJSONObjectResponseFailure(response.code, response.message)
            }
        }
    }
}
