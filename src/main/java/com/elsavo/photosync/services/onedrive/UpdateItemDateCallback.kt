/*
 * Handles the reply to a PATCH that changes an item's dates. A network failure or a non-success
 * status is logged and passed to the optional listener with code -1. Success yields an empty JSON
 * object.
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

class UpdateItemDateCallback(private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(AbstractPhotoSyncTransferClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot update file date: "))
        listener?.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Closed before the status check because the body is not used. The status stays readable
        // afterwards.
        response.close()
        if (!response.isSuccessful) {
            Logger.getLogger(AbstractPhotoSyncTransferClient.TAG).error(PhotoSyncApp.logInfo + "Cannot update file date")
            listener?.onJSONObjectResponseFailure(-1, "Cannot update file date")
            return
        }

        // The listener receives an empty object, since nothing from the reply body is kept.
        listener?.onJSONObjectResponseSuccess(JSONObject())
    }
}
