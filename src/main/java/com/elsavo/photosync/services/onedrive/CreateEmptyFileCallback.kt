/*
 * Turns the response to the empty-file PUT into a JSONObject success or a failure for an optional
 * listener. Unlike the authorization-code handler, a transport error reaches the listener with a
 * fixed message and not the exception text.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class CreateEmptyFileCallback(
    private val listener: JSONObjectResponseListener?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(
            PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                e, "Error in createEmptyFile: "
            )
        )
        listener?.onJSONObjectResponseFailure(-1, "Error in createEmptyFile: ")
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                // A 2xx whose body is not valid JSON falls to the catch and is reported as a
                // failure with that same status and reason phrase.
                val json = JSONObject(response.body!!.string())
                response.close()
                listener?.onJSONObjectResponseSuccess(json)
            } catch (e: JSONException) {
                // Supposedly successful but we don't have any meaningful response.
                response.close()
                listener?.onJSONObjectResponseFailure(response.code, response.message)
            }
        } else {
            response.close()
            // The code and message stay readable after close, so the listener still gets the
            // server's status.
            listener?.onJSONObjectResponseFailure(response.code, response.message)
        }
    }
}
