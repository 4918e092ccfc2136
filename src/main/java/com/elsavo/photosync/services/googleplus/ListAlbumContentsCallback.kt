/*
 * Handles one page of an album-contents request and drives paging. Each successful page adds its
 * image and video items to the shared gfiles list, and a non-empty next page token triggers
 * another listAlbumContents call with that same list. When no token remains, the collected list
 * replaces RemoteFileHelper.currentFolderContent and goes to the listener. A 401 with a successful
 * token update re-issues the same page; other errors, malformed JSON and transport failures end in
 * onLoadDirectoryFailure.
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

internal class ListAlbumContentsCallback(
    private val listener: GooglePlusRESTClient.LoadDirectoryListener?,
    private val client: GooglePlusRESTClient,
    private val albumID: String,
    private val gfiles: ArrayList<GooglePlusFile>,
    private val nextPagetoken: String?,
    private val parent: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error in listAlbumContents"))
        if (listener != null) {
            listener.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in listAlbumContents"))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read fully before the response is closed, because string() consumes it
            // and it cannot be read again.
            val responseValue = response.body!!.string()
            // Parsing happens before the success check, so a non-JSON error body lands in the
            // JSONException handler with status -1 instead of the error branch.
            val responseObject = JSONObject(responseValue)
            response.close()

            if (!response.isSuccessful) {
                var errorMessage = "Error in listAlbumContents"
                var errorStatus: Int = -1
                // Try to read the error details from the response body

                try {
                    // A body such as {"error":{"code":403,"message":"Denied"}} yields errorMessage
                    // "Denied" and errorStatus 403; without an error object the defaults remain.
                    if (responseObject.optJSONObject("error") != null) {
                        errorMessage = responseObject.optJSONObject("error")
                            .optString("message")
                        errorStatus = Integer.valueOf(
                            responseObject.optJSONObject("error")
                                .optString("code")
                        )
                    }
                } catch (e: NullPointerException) {
                }

                // A retry needs a 401 from either the body or the HTTP status and a non-null
                // result from updateToken(false); it reuses gfiles and the same page token, so
                // items from earlier pages are kept.
                if ((errorStatus == 401 || response.code === 401) && client.updateToken(false) != null) {
                    client.listAlbumContents(
                        albumID,
                        gfiles,
                        nextPagetoken,
                        listener,
                        ""
                    )
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG).error(
                        PhotoSyncApp.getLogInfo() +
                                "listAlbumContents: Unsuccessful response with code " + response.code
                                + ": " + responseValue
                    )
                    if (listener != null) {
                        listener.onLoadDirectoryFailure(errorStatus, errorMessage)
                    }
                }
            } else {
                // A successful response without mediaItems, such as an empty album, is an empty
                // page; a mediaItems value that is not an array goes to the failure branch.
                if (!responseObject.has("mediaItems") || responseObject.optJSONArray("mediaItems") != null) {
                    val mediaItems = responseObject.optJSONArray("mediaItems") ?: JSONArray()

                    var gfile: GooglePlusFile
                    // Each item is built with the client's user account and the given parent, and
                    // anything that is neither an image nor a video is dropped, so a page can add
                    // fewer items than it lists.
                    for (i in 0..<mediaItems.length()) {

                        gfile = GooglePlusFile(
                            mediaItems.optJSONObject(i),
                            false,
                            client.userAccount,
                            parent
                        )
                        if (gfile.isImage() || gfile.isVideo()) {
                            gfiles.add(gfile)
                        }
                    }

                    // A missing or empty nextPageToken ends paging; for example, a two-page album
                    // makes one extra call and then completes here with both pages in gfiles.
                    if (responseObject.optString("nextPageToken", "").length > 0) {
                        client.listAlbumContents(
                            albumID,
                            gfiles,
                            responseObject.optString("nextPageToken"),
                            listener,
                            parent
                        )
                    } else {
                        // Copy gfiles into RemoteFileHelper.currentFolderContent
                        RemoteFileHelper.currentFolderContent.clear()

                        // The shared folder cache is only updated once the last page arrives.
                        RemoteFileHelper.currentFolderContent.addAll(gfiles)

                        if (listener != null) {
                            listener.onLoadDirectorySuccess(gfiles, "")
                        }
                    }
                } else {
                    Logger.getLogger(GooglePlusRESTClient.TAG)
                        .error(PhotoSyncApp.getLogInfo() +
                                "listAlbumContents: No mediaItems found: " + response.code
                                + ": " + responseValue
                        )

                    if (listener != null) {
                        // These top-level fields fall back to 0 and an empty string when they are
                        // absent.
                        val status = responseObject.optInt("status")
                        val message = responseObject.optString("message")
                        listener.onLoadDirectoryFailure(status, message)
                    }
                }
            }
        } catch (e: JSONException) {
            Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error in listAlbumContents"))
            if (listener != null) {
                listener.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in listAlbumContents"))
            }
        }
    }

}
