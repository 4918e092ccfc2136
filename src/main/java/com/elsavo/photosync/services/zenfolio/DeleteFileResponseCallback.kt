/*
 * Turns the reply to a delete request into a call on the optional delete listener. It reports -1
 * for transport errors and the HTTP code for non-2xx statuses, unparsable JSON or a reply whose
 * "error" field is not JSON null.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class DeleteFileResponseCallback(private val deleteListener: AbstractPhotoSyncTransferClient.DeleteFileListener?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "No files found: "))
        deleteListener?.onFileDeleteFailure(-1, PhotoSyncApp.getExceptionMessage(e, "No files found: "))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val responseString = response.body!!.string()
                val json = JSONObject(responseString)
                response.close()
                // A missing "error" field reads as "" here and counts as a failure, like a
                // non-null error.
                if (json.optString("error") == "null") {
                    // Success reports code 0 rather than the HTTP status.
                    deleteListener?.onFileDeleteSuccess(0, "success")
                } else {
                    deleteListener?.onFileDeleteFailure(response.code, "Error deleting file")
                }
            } catch (e: JSONException) {
                deleteListener?.onFileDeleteFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
            }
        } else {
            // The body is never read on this path, so it is closed before the listener hears of
            // the failure.
            response.close()
            deleteListener?.onFileDeleteFailure(response.code, response.message)
        }
    }
}
