/*
 * Turns the HTTP reply to a folder-creation request into a CreateFolderListener call. It follows
 * the same pattern as the other reply handlers in this package: a network failure reports -1, an
 * error body supplies the message and code, and a 401 refreshes the token and sends the request
 * again.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Callback for the create-folder request. Success reaches the listener only when the body parses
 * as JSON; a body that does not parse is reported as a failure.
 */
internal class CreateFolderResponseCallback(
    private val listener: GooglePlusRESTClient.CreateFolderListener?,
    private val client: GooglePlusRESTClient,
    private val folder: String,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG).error(
            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                e,
                "Error in createFolder"
            )
        )
        listener?.onCreateFolderFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in createFolder"))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val responseStr = response.body!!.string()
            val json = JSONObject(responseStr)

            response.close()
            if (response.isSuccessful) {
                // Success reports the folder name that was requested, not one read from the reply,
                // together with the "id" field; if "id" is missing, optString gives an empty
                // string.
                listener?.onCreateFolderSuccess(folder, json.optString("id"))
            } else {
                var errorString = "Error in createFolder"
                var statusCode = -1
                try {
                    if (null != json.optJSONObject("error")) {
                        errorString = json.optJSONObject("error").optString("message")
                        statusCode = json.optJSONObject("error").optString("code").toInt()
                    }
                } catch (e: NullPointerException) {
                }
                // After a successful token refresh the request goes back through createFolder with
                // the same folder and listener, and that call answers the listener.
                if (statusCode == 401 || response.code == 401) {
                    if (client.updateToken(false) != null) {

                        client.createFolder(folder, listener)
                        return
                    }
                }
                Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.logInfo + json)
                listener?.onCreateFolderFailure(statusCode, errorString)
            }
        } catch (e: JSONException) {
            Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.logInfo + "Error in createFolder: " + e.message)
            // Unlike the other failure paths here, a body that is not JSON reports the HTTP status
            // code rather than -1, with a fixed message.
            listener?.onCreateFolderFailure(response.code, "Error in createFolder")
        }
    }
}
