/*
 * Gathers every page of an album listing into one list and delivers it once. Each successful page
 * adds its matching albums to the shared gfiles list. While the reply carries a nextPageToken, it
 * calls listAlbums again with that list and the token. The last page, or a reply without "albums",
 * replaces RemoteFileHelper.currentFolderContent with the gathered list and reports success.
 * Errors report a failure, after a retry if the token can be refreshed.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class ListAlbumsResponseCallback(
    private val listener: GooglePlusRESTClient.LoadDirectoryListener?,
    private val client: GooglePlusRESTClient,
    private val gfiles: ArrayList<GooglePlusFile>,
    private val nextPagetoken: String?,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG).error(
            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                e,
                "Error in listAlbums"
            )
        )
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in listAlbums"))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val responseStr = response.body!!.string()
            val json = JSONObject(responseStr)

            response.close()
            if (response.isSuccessful) {
                if (null != json.optJSONArray("albums")) {
                    val media = json.optJSONArray("albums")
                    val fsize = media!!.length()
                    var gfile: GooglePlusFile
                    for (i in 0 until fsize) {
                        gfile = GooglePlusFile(
                            media.optJSONObject(i),
                            true,
                            client.userAccount,
                            "",
                        )
                        // Only directories, images and videos are kept, and cacheThumbnail is
                        // turned off for each one kept.
                        if (gfile.isDirectory || gfile.isImage() || gfile.isVideo()) {
                            gfile.cacheThumbnail = false
                            gfiles.add(gfile)
                        }
                    }
                    // For example, with three pages where the first two replies carry a token, the
                    // listener gets one onLoadDirectorySuccess call holding the kept entries of
                    // all three pages.
                    if (json.optString("nextPageToken", "").length > 0) {
                        // Request next page
                        client.listAlbums(
                            gfiles,
                            json.optString("nextPageToken"),
                            listener,
                        )
                        return
                    } else {
                        // Done: notify listener
                        RemoteFileHelper.currentFolderContent.clear()
                        RemoteFileHelper.currentFolderContent.addAll(gfiles)
                        listener?.onLoadDirectorySuccess(gfiles, "")
                    }
                } else {
                    // Nothing: notify listener
                    RemoteFileHelper.currentFolderContent.clear()
                    RemoteFileHelper.currentFolderContent.addAll(gfiles)
                    listener?.onLoadDirectorySuccess(gfiles, "")
                }
            } else {
                var errorString = "Error in listAlbums"
                var statusCode = -1
                try {
                    if (null != json.optJSONObject("error")) {
                        errorString = json.optJSONObject("error").optString("message")
                        statusCode = json.optJSONObject("error").optString("code").toInt()
                    }
                } catch (e: NullPointerException) {
                }
                if (statusCode == 401 || response.code == 401) {
                    if (client.updateToken(false) != null) {

                        // Retrying with the stored token and the same gfiles keeps the entries
                        // from earlier pages, and this page's entries are not added twice, since
                        // an error reply skips the loop.
                        client.listAlbums(gfiles, nextPagetoken, listener)
                        return
                    }
                }
                Logger.getLogger(GooglePlusRESTClient.TAG).error(
                    PhotoSyncApp.logInfo + "listAlbums: Unsuccessful response with code "
                            + response.code + ": " + responseStr
                )
                listener?.onLoadDirectoryFailure(statusCode, errorString)
            }
        } catch (e: JSONException) {
            // A body that is not JSON reports -1 without logging, unlike the other failure paths
            // in this handler.
            listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in listAlbums"))
        }
    }
}
