/*
 * Processes one page of a media-item listing response and follows the pages to the end. Each
 * successful page appends its images and videos to gfiles. A non-empty nextPageToken asks the
 * client for the next page, while the last page replaces RemoteFileHelper.currentFolderContent
 * with the whole list and reports success once. A 401 refreshes the token and retries the same
 * page; other errors and unparsable bodies are reported as failures.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * nextPagetoken is the token this request was sent with, kept so that a retry after a token
 * refresh asks for the same page again; gfiles is the list being built across pages.
 */
class ListMediaItemsCallback(
    private val listener: GooglePlusRESTClient.LoadDirectoryListener?,
    private val client: GooglePlusRESTClient,
    private val gfiles: ArrayList<GooglePlusFile>,
    private val nextPagetoken: String?
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG)
            .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in listMediaItems"))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in listMediaItems"))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is parsed before the status is checked because the error branch needs the
            // JSON error object; a body that is not a JSON object throws JSONException and ends in
            // the final catch.
            val resp = response.body!!.string()
            val jsroot = JSONObject(resp)
            response.close()

            // HTTP 401 errors are possible if the access token expired
            if (response.isSuccessful) {

                // A successful response without mediaItems is an empty page; a mediaItems value
                // that is not an array is reported as a failure; optInt gives 0 when no status field is present.
                if (!jsroot.has("mediaItems") || jsroot.optJSONArray("mediaItems") != null) {
                    val mediaitems = jsroot.optJSONArray("mediaItems") ?: JSONArray()
                    val count = mediaitems.length()
                    for (i in 0 until count) {
                        val `object` = mediaitems.optJSONObject(i)
                        val file = GooglePlusFile(`object`, false, client.userAccount, "")
                        // Only images and videos are kept
                        if (file.isImage() || file.isVideo()) {
                            gfiles.add(file)
                        }
                    }

                    // A non-empty nextPageToken means more pages follow, so the listener is not
                    // called for this page, only once the last page has arrived.
                    if (jsroot.optString("nextPageToken", "").length > 0) {
                        client.listMediaItems(gfiles, jsroot.optString("nextPageToken"), listener)
                    } else {
                        // The shared folder content is replaced before the listener runs, so the
                        // listener already finds the full list there.
                        RemoteFileHelper.currentFolderContent.clear()
                        RemoteFileHelper.currentFolderContent.addAll(gfiles)
                        listener?.onLoadDirectorySuccess(gfiles, "")
                    }
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG)
                        .error(PhotoSyncApp.logInfo + jsroot.optString("message"))
                    listener?.onLoadDirectoryFailure(jsroot.optInt("status"), jsroot.optString("message"))
                }
            } else {
                var responseMessage = "Error in listMediaItems"
                var responseCode = -1
                try {
                    // For a body such as {"error":{"code":401,"message":"..."}} the code string
                    // "401" becomes 401 and the message replaces the default text; without an
                    // error object, -1 and the fixed text stay.
                    if (jsroot.optJSONObject("error") != null) {
                        responseMessage = jsroot.optJSONObject("error").optString("message")
                        responseCode = jsroot.optJSONObject("error").optString("code").toInt()
                    }
                } catch (e: NullPointerException) {}

                // The HTTP status is checked as well as the parsed code, so a 401 whose body has
                // no error object still leads to a refresh.
                if (responseCode == 401 || response.code == 401) {
                    // Refresh the token and try to read the info again, if successful
                    if (client.updateToken(false) != null) {
                        // The retry reuses gfiles with the items of earlier pages; nothing from
                        // this failed response was added to it.
                        client.listMediaItems(gfiles, nextPagetoken, listener)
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
