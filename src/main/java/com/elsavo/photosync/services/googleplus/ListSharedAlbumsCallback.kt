/*
 * Processes one page of the shared-albums listing and follows the pages to the end. Each
 * successful page adds its albums, images and videos to gfiles, with thumbnail caching turned off.
 * A non-empty nextPageToken hands the list back to the client for the next page. The last page, or
 * one with no sharedAlbums array, replaces RemoteFileHelper.currentFolderContent and reports
 * success. A 401 refreshes the token and retries the same page; other errors and unparsable bodies
 * are reported as failures.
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

class ListSharedAlbumsCallback(
    private val listener: GooglePlusRESTClient.LoadDirectoryListener?,
    private val client: GooglePlusRESTClient,
    private val gfiles: ArrayList<GooglePlusFile>,
    private val nextPagetoken: String?
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG)
            .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error in listSharedAlbums"))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in listSharedAlbums"))
    }

    override fun onResponse(call: Call, response: Response) {
        // albums is the same list object as gfiles, so entries added here stay in the list passed
        // on to later pages.
        val albums = gfiles
        try {
            response.body?.let { responseBody ->
                val resp = responseBody.string()
                // The body is parsed before the status check because the error branch reads its
                // error object; a body that is not JSON jumps to the JSONException handler, which
                // reports a fixed message rather than the exception text.
                val jsroot = JSONObject(resp)
                response.close()

                // HTTP 401 errors are possible if the access token expired
                if (response.isSuccessful) {
                    val sharedalbums = jsroot.optJSONArray("sharedAlbums")
                    sharedalbums?.let {
                        val count = it.length()
                        for (i in 0 until count) {
                            val `object` = it.optJSONObject(i)
                            val file = GooglePlusFile(`object`, true, client.userAccount, "")
                            // Unlike the media-item listings, directory entries are kept here too.
                            if (file.isDirectory || file.isImage() || file.isVideo()) {
                                file.cacheThumbnail = false
                                albums.add(file)
                            }
                        }
                        if (jsroot.optString("nextPageToken", "").length > 0) {
                            client.listSharedAlbums(
                                albums,
                                jsroot.optString("nextPageToken"),
                                listener
                            )
                        } else {
                            RemoteFileHelper.currentFolderContent.clear()
                            RemoteFileHelper.currentFolderContent.addAll(albums)
                            listener?.onLoadDirectorySuccess(albums, "")
                        }
                    } ?: run {
                        RemoteFileHelper.currentFolderContent.clear()
                        RemoteFileHelper.currentFolderContent.addAll(albums)
                        listener?.onLoadDirectorySuccess(albums, "")
                    }
                } else {
                    var responseMessage = "Error in listSharedAlbums"
                    var responseCode = -1
                    try {
                        jsroot.optJSONObject("error")?.let {
                            responseMessage = it.optString("message", "")
                            // The code defaults to "0" when missing, so an error object without a
                            // code yields 0, and only the HTTP status can then trigger a refresh.
                            responseCode = it.optString("code", "0").toInt()
                        }
                    } catch (ignored: NullPointerException) {
                    }

                    // For example, an HTTP 401 with no error object in the body still refreshes
                    // the token, because response.code is checked as well.
                    if (responseCode == 401 || response.code == 401) {
                        // Refresh the token and try to read the info again, if successful
                        if (client.updateToken(false) != null) {
                            // The retry sends this request's token again, so the same page is
                            // asked for once more.
                            client.listSharedAlbums(albums, nextPagetoken, listener)
                        } else {
                            Logger.getLogger(GooglePlusRESTClient.TAG)
                                .error(PhotoSyncApp.logInfo + "listAlbums: Unsuccessful response with code " + response.code + ": " + resp)
                            listener?.onLoadDirectoryFailure(responseCode, responseMessage)
                        }
                    } else {
                        Logger.getLogger(GooglePlusRESTClient.TAG)
                            .error(PhotoSyncApp.logInfo + "listAlbums: Unsuccessful response with code " + response.code + ": " + resp)
                        listener?.onLoadDirectoryFailure(responseCode, responseMessage)
                    }
                }
            }
        } catch (ex: JSONException) {
            Logger.getLogger(GooglePlusRESTClient.TAG)
                .error(PhotoSyncApp.logInfo + "listAlbums: Response could not be parsed: " + ex.message)
            listener?.onLoadDirectoryFailure(-1, "Error in listSharedAlbums")
        }
    }
}
