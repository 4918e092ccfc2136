/*
 * Turns the HTTP reply to a media-item creation into a CreateMediaItemListener call, after
 * retrying in some error cases. Errors are checked in a fixed order. A 400 for any path other than
 * "PHOTOS" retries with "PHOTOS". A 401 retries after a token refresh. A 404 from the body creates
 * a "PhotoSync" folder through CreateMediaItemRetryListener, which then repeats the request. Any
 * other error, and any body that is not JSON, reaches onCreateMediaItemFailure.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class CreateMediaItemResponseCallback(
    private val listener: GooglePlusRESTClient.CreateMediaItemListener?,
    private val localpath: String,
    private val client: GooglePlusRESTClient,
    private val mediaFile: MediaFile?,
    private val folders: ArrayList<String>?,
    private val caption: String?,
    private val uploadToken: String?,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG).error(
            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                e,
                "Error in createMediaItem"
            )
        )
        listener?.onCreateMediaItemFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in createMediaItem"))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val responseStr = response.body!!.string()
            val json = JSONObject(responseStr)

            response.close()
            val errorString = "Error in createMediaItem"
            if (response.isSuccessful) {
                // Success passes the whole parsed reply rather than a single field from it.
                listener?.onCreateMediaItemSuccess(json)
            } else {
                // Shadows the default message, so the error object's text can replace it within
                // this branch only.
                var errorString = errorString
                var statusCode = -1
                try {
                    if (null != json.optJSONObject("error")) {
                        errorString = json.optJSONObject("error").optString("message")
                        statusCode = json.optJSONObject("error").optString("code").toInt()
                    }
                } catch (e: NullPointerException) {
                }
                // The retry passes "PHOTOS" as the path, so a second 400 skips this branch. For
                // example, with localpath "album/x", a 400 retries once as "PHOTOS", and a 400 to
                // that retry ends in onCreateMediaItemFailure.
                if ((statusCode == 400 || response.code == 400) && localpath != "PHOTOS") {
                    // Bad request: retry with the PHOTOS path
                    client.createMediaItem(mediaFile, "PHOTOS", folders, caption, uploadToken, listener)
                    return
                }
                // The 404 branch that follows is an else of this one and reads only the code
                // parsed from the body, not response.code. So any 401 whose token refresh returns
                // null goes straight to failure.
                if (statusCode == 401 || response.code == 401) {
                    if (client.updateToken(false) != null) {
                        client.createMediaItem(mediaFile, localpath, folders, caption, uploadToken, listener)
                        return
                    }
                } else if (statusCode == 404) {
                    // Target album not found: create it, then retry
                    client.createFolder(
                        "PhotoSync",
                        CreateMediaItemRetryListener(
                            client,
                            mediaFile,
                            localpath,
                            folders,
                            caption,
                            uploadToken,
                            listener,
                        ),
                    )
                    return
                }
                Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.logInfo + json)
                listener?.onCreateMediaItemFailure(statusCode, errorString)
            }
        } catch (e: JSONException) {
            Logger.getLogger(GooglePlusRESTClient.TAG).error(
                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in createMediaItem")
            )
            listener?.onCreateMediaItemFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in createMediaItem"))
        }
    }
}
