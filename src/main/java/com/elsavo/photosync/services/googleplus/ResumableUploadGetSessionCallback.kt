/*
 * Turns the HTTP reply to a request that opens a resumable upload session into a callback on the
 * session listener. A successful reply must carry an upload URL and a chunk granularity in its
 * headers, and these two are handed on together. An error reply is read for a JSON error message
 * and code. A 401, from either the JSON code or the HTTP status, triggers a token refresh and a
 * fresh session request through the client with the same media file, name and listener, while
 * every other outcome ends in onResumableUploadSessionFailure.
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

class ResumableUploadGetSessionCallback(
    private val listener: GooglePlusRESTClient.ResumableUploadSessionListener?,
    private val client: GooglePlusRESTClient,
    private val mediaFile: MediaFile,
    private val fn: String?
) :
    Callback {
    /**
     * Transport errors report code -1 with the exception text, and no retry is made.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG)
            .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in resumableUploadGetSession"))
        if (listener != null) {
            listener.onResumableUploadSessionFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in resumableUploadGetSession"))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A zero-length body, or one that is not JSON, becomes an empty object, so the error
            // lookups below find nothing and the defaults stay. An unknown length (-1) is still
            // read and parsed.
            val jsonResponse = if (response.body!!.contentLength() == 0L) {
                JSONObject()
            } else {
                try {
                    JSONObject(response.body!!.string())
                } catch (e: JSONException) {
                    JSONObject()
                }
            }
            // The body has already been read into jsonResponse, so closing here releases the
            // response before any listener or client call; the status code and headers stay
            // readable afterwards.
            response.close()
            var message = "Error in resumableUploadGetSession"
            var errorCode = -1
            if (!response.isSuccessful) {
                try {
                    if (jsonResponse.optJSONObject("error") != null) {
                        message = jsonResponse.optJSONObject("error")
                            ?.optString("message")!!
                        // Example: {"error":{"code":403,"message":"denied"}} yields 403 and
                        // "denied"; a code that is not numeric leaves errorCode at -1.
                        errorCode = jsonResponse.optJSONObject("error")
                            ?.optString("code")
                            ?.toIntOrNull() ?: -1
                    }
                } catch (er: NullPointerException) {
                }
                // A retry happens only when updateToken(false) returns a non-null result;
                // otherwise the parsed or default message and code go to the listener.
                if ((errorCode == 401 || response.code == 401) && client.updateToken(false) != null) {
                    // Try again
                    client.resumableUploadGetSession(mediaFile, fn, listener)
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.logInfo + jsonResponse)
                    listener?.onResumableUploadSessionFailure(errorCode, message)
                }
            } else {
                val uploadUrl = response.header("X-Goog-Upload-URL", "")
                    ?: ""
                // A missing granularity header reads as 0, which the check below treats as a
                // failure, just like a missing upload URL.
                val chunksize: Long = (response.header("X-Goog-Upload-Chunk-Granularity", "0")
                    ?: "0").toLong()
                if (uploadUrl.isEmpty() || chunksize == 0L) {
                    Logger.getLogger(GooglePlusRESTClient.TAG)
                        .error(PhotoSyncApp.logInfo + "Error in resumableUploadGetSession")
                    listener?.onResumableUploadSessionFailure(-1, "Error in resumableUploadGetSession")
                } else {
                    listener?.onResumableUploadSessionSuccess(uploadUrl, chunksize)
                }
            }
        } catch (e: JSONException) {
            response.close()
            Logger.getLogger(GooglePlusRESTClient.TAG)
                .error(PhotoSyncApp.logInfo + "Error in resumableUploadGetSession: " + e.message)
            listener?.onResumableUploadSessionFailure(-1, "Error in resumableUploadGetSession")
        }
    }
}
