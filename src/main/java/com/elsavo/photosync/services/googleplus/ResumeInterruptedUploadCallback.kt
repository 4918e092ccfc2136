/*
 * Checks the state of a previously interrupted resumable upload session and reports how many bytes
 * the server already holds. A successful reply counts only when its X-Goog-Upload-Status header is
 * "active"; the X-Goog-Upload-Size-Received value then goes to onResumeInterruptedUploadSuccess,
 * and any other status fails with code -1. An error reply has its JSON error message and code
 * extracted. A 401 with a successful token refresh repeats the status query through the client for
 * the same file and session, and every other error reaches the listener.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class ResumeInterruptedUploadCallback(
    private val listener: GooglePlusRESTClient.ResumeInterruptedUploadListener?,
    private val client: GooglePlusRESTClient,
    private val mediaFile: MediaFile,
    private val uploadSession: String
) :
    Callback {
    /**
     * Transport errors fail with code -1 and are not retried.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG)
            .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in resumeInterruptedUpload"))
        if (listener != null) {
            listener.onResumeInterruptedUploadFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in resumeInterruptedUpload"))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A missing body gives null, which the error branch turns into an empty JSON object,
            // so the default message and code -1 remain.
            val responseString = response.body?.string()
            response.close()
            var message = "Error in resumeInterruptedUpload"
            var errorCode = -1
            if (!response.isSuccessful) {
                val jsonResponse: JSONObject = if (responseString != null) {
                    try {
                        JSONObject(responseString)
                    } catch (er: JSONException) {
                        JSONObject()
                    }
                } else {
                    JSONObject()
                }
                try {
                    if (jsonResponse.optJSONObject("error") != null) {
                        message = jsonResponse.optJSONObject("error")
                            ?.optString("message")!!
                        errorCode = jsonResponse.optJSONObject("error")
                            ?.optString("code")
                            ?.toIntOrNull() ?: -1
                    }
                } catch (er: NullPointerException) {
                }
                if ((errorCode == 401 || response.code == 401) && client.updateToken(false) != null) {
                    // Try again
                    client.resumeInterruptedUpload(mediaFile, uploadSession, listener)
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.logInfo + jsonResponse)
                    listener?.onResumeInterruptedUploadFailure(errorCode, message)
                }
            } else {
                val uploadStatus = response.header("X-Goog-Upload-Status", "") ?: ""
                val uploadSize = (response.header("X-Goog-Upload-Size-Received", "0") ?: "0").toLong()
                // Example: status "active" with size "524288" reports 524288; status "final" or a
                // missing status header reports failure, whatever the size.
                if (uploadStatus.isNotEmpty() && uploadStatus == "active") {
                    listener?.onResumeInterruptedUploadSuccess(uploadSize)
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG)
                        .error(PhotoSyncApp.logInfo + "Error in resumeInterruptedUpload")
                    listener?.onResumeInterruptedUploadFailure(-1, "Error in resumeInterruptedUpload")
                }
            }
        } catch (ignored: JSONException) {
        }
    }
}
