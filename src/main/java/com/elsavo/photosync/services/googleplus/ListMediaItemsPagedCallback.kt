/*
 * Processes the response for a single page of a media-item listing requested with a page size. It
 * never fetches further pages itself. Instead it adds the page's images and videos to gfiles,
 * mirrors the list into RemoteFileHelper.currentFolderContent and passes the returned
 * nextPageToken, or an empty string, to the listener, which decides whether to ask for more. 401
 * responses refresh the token and retry the same page with the same size.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * pagesize and nextPagetoken are kept only to repeat the identical request after a token refresh.
 */
class ListMediaItemsPagedCallback(
    private val listener: GooglePlusRESTClient.LoadDirectoryListener?,
    private val client: GooglePlusRESTClient,
    private val gfiles: ArrayList<GooglePlusFile>,
    private val nextPagetoken: String?,
    private val pagesize: Int
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG)
            .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in listMediaItems"))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in listMediaItems"))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // Parsing happens before the status check because the error branch reads the error
            // object from the same JSON; a body that is not JSON goes to the JSONException
            // handler.
            val resp = response.body!!.string()
            val jsroot = JSONObject(resp)
            response.close()

            // HTTP 401 errors are possible if the access token expired
            if (response.isSuccessful) {
                if (jsroot.optJSONArray("mediaItems") != null) {
                    val mediaitems = jsroot.optJSONArray("mediaItems")
                    val count = mediaitems.length()
                    for (i in 0 until count) {
                        val `object` = mediaitems.optJSONObject(i)
                        val file = GooglePlusFile(`object`, false, client.userAccount, "")
                        // Only images and videos are kept
                        if (file.isImage() || file.isVideo()) {
                            gfiles.add(file)
                        }
                    }
                    // currentFolderContent receives everything in gfiles, not just this page, when
                    // gfiles already holds earlier pages.
                    RemoteFileHelper.currentFolderContent.clear()
                    RemoteFileHelper.currentFolderContent.addAll(gfiles)
                    listener?.onLoadDirectorySuccess(gfiles, jsroot.optString("nextPageToken", ""))
                } else {
                    // A successful response without a mediaItems array counts as an empty page:
                    // success is reported with what has been collected and any nextPageToken.
                    RemoteFileHelper.currentFolderContent.clear()
                    RemoteFileHelper.currentFolderContent.addAll(gfiles)
                    listener?.onLoadDirectorySuccess(gfiles, jsroot.optString("nextPageToken", ""))
                }
            } else {
                var responseMessage = "Error in listMediaItems"
                var responseCode = -1
                try {
                    // With an error object, its message and numeric code replace the defaults; for
                    // example code "403" gives 403, which does not trigger a refresh.
                    if (jsroot.optJSONObject("error") != null) {
                        responseMessage = jsroot.optJSONObject("error").optString("message")
                        responseCode = jsroot.optJSONObject("error").optString("code").toInt()
                    }
                } catch (e: NullPointerException) {}

                // The HTTP status is checked as well, so a 401 is acted on even when the body
                // carries no error code.
                if (responseCode == 401 || response.code == 401) {
                    // Refresh the token and try to read the info again, if successful
                    if (client.updateToken(false) != null) {
                        client.listMediaItemsPaged(gfiles, nextPagetoken, pagesize, listener)
                    } else {
                        Logger.getLogger(GooglePlusRESTClient.TAG)
                            .error(PhotoSyncApp.logInfo + jsroot)
                        listener?.onLoadDirectoryFailure(responseCode, responseMessage)
                    }
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG)
                        .error(PhotoSyncApp.logInfo + jsroot)
                    listener?.onLoadDirectoryFailure(responseCode, responseMessage)
                }
            }
        } catch (e: JSONException) {
            Logger.getLogger(GooglePlusRESTClient.TAG)
                .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in listMediaItems"))
            listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in listMediaItems"))
        }
    }
}
