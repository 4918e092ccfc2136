/*
 * Fetches one page of an album's images from the SmugMug API with an OAuth-signed GET and appends
 * the file entries to a caller-supplied list. It then either asks the client for the next page or,
 * once the reported total is reached, publishes the collected list. The same files list is passed
 * back through client.listAlbumImages, so every page appends to one collection.
 * RemoteFileHelper.currentFolderContent is replaced only after the last page, so listeners never
 * see partial results. A non-success HTTP status reports its status code, while JSON or IO errors
 * are logged and report -1 to onLoadDirectoryFailure.
 */
package com.elsavo.photosync.services.smugmug

import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Response
import com.github.scribejava.core.model.Verb
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper

import java.io.IOException

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * The files list is changed in place, and the listener receives this same instance in
 * onLoadDirectorySuccess.
 */
internal class SmugMugAlbumImagesRequest(
    private val albumId: String,
    private val client: SmugMugRESTClient,
    private val filterNames: String,
    private val perPage: Int,
    private val page: Int,
    private val listener: SmugMugRESTClient.LoadDirectoryListener?,
    private val parent: String,
    private val files: ArrayList<SmugMugFile>,
) {
    fun execute() {
        // The album id is added as a path component and "!images" is joined directly after it,
        // with no slash before the "!".
        val url = "https://www.smugmug.com/".stringByAddingPathComponent(albumId) + "!images"
        val request = OAuthRequest(Verb.GET, url, client.oauthService)
        request.addHeader("Accept", "application/json")
        // With an empty filterNames no FileNames parameter is sent, so the whole album is listed.
        if (filterNames.isNotEmpty()) {
            request.addQuerystringParameter("FileNames", filterNames)
        }
        request.addQuerystringParameter("count", perPage.toString())
        request.addQuerystringParameter("start", page.toString())
        // The OAuth1 signature covers the query parameters, so signing has to come after every
        // addQuerystringParameter call.
        client.oauthService?.signRequest(OAuth1AccessToken(client.accessToken, client.accessTokenSecret), request)

        val response: Response = request.send()
        if (response.isSuccessful) {
            try {
                val json = JSONObject(response.body)
                // A Message other than "Ok" skips adding images but still falls through to the
                // paging logic below.
                if (json.optString("Message") == "Ok") {
                    val albumImages = json.optJSONObject("Response")?.optJSONArray("AlbumImage")
                    if (albumImages != null) {
                        for (i in 0 until albumImages.length()) {
                            val imageObject = albumImages.optJSONObject(i)
                            // If the user id preference is missing, an empty string is passed to
                            // SmugMugFile.
                            val smFile = SmugMugFile(imageObject, (client.getStringPreference("pref-userid") ?: ""), parent)
                            // Only entries with fileType TYPE_FILE are kept.
                            if (smFile.fileType == SmugMugFile.TYPE_FILE) {
                                files.add(smFile)
                            }
                        }
                    }
                }
                val pages = json.optJSONObject("Response")?.optJSONObject("Pages")
                if (pages != null) {
                    // This local value shadows the constructor's perPage; if RequestedCount is
                    // absent, the current page size is kept.
                    val perPage = pages.optInt("RequestedCount", perPage)
                    val total = pages.optInt("Total", 0)
                    val count = pages.optInt("Count", 0)
                    // Next start is Start + Count. For example, Start 1, Count 100, Total 250
                    // gives 101, and 100 < 250 fetches again; Start 201, Count 50 gives 251, and
                    // 250 < 250 is false, so listing ends.
                    val page = pages.optInt("Start", 0) + count
                    // Fetch the next batch while more images remain
                    if (page - 1 < total) {
                        // The return keeps this request from publishing; whichever request reaches
                        // the last page publishes the full list.
                        client.listAlbumImages(files, albumId, parent, listener, filterNames, perPage, page)
                        return
                    }
                    RemoteFileHelper.currentFolderContent.clear()
                    RemoteFileHelper.currentFolderContent.addAll(files)
                    listener?.onLoadDirectorySuccess(files)
                    return
                }
                // Without a Pages object the response is treated as the final page.
                RemoteFileHelper.currentFolderContent.clear()
                RemoteFileHelper.currentFolderContent.addAll(files)
                listener?.onLoadDirectorySuccess(files)
            } catch (e: JSONException) {
                val err = e.message ?: "Error in listAlbumImages"
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + err)
                listener?.onLoadDirectoryFailure(-1, err)
            } catch (e: IOException) {
                val err = e.message ?: "Error in listAlbumImages"
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + err)
                listener?.onLoadDirectoryFailure(-1, err)
            }
        } else {
            // HTTP failures pass the server status code on and are not logged.
            listener?.onLoadDirectoryFailure(response.code, "Error in listAlbumImages")
        }
    }
}
