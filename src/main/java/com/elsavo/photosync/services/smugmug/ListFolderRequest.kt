/*
 * Fetches one page of a SmugMug node's children and turns the entries into SmugMugFile objects,
 * keeping only categories and galleries, optionally narrowed by filterNames. It then either asks
 * the client for the next page or, on the last page, publishes the full list. The same files list
 * is carried across pages. The shared RemoteFileHelper.currentFolderContent is replaced only when
 * paging ends. Every error ends the chain through onLoadDirectoryFailure.
 */
package com.elsavo.photosync.services.smugmug

import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Verb
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper

import java.io.IOException

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal fun listFolderRequest(
    client: SmugMugRESTClient,
    nodeId: String,
    requestedCount: Int,
    start: Int,
    listener: SmugMugRESTClient.LoadDirectoryListener?,
    filterNames: String,
    files: ArrayList<SmugMugFile>
) {
    // !children is appended directly to the node ID rather than added as a path component.
    val url = "https://www.smugmug.com/api/v2".stringByAddingPathComponent("node").stringByAddingPathComponent(nodeId) + "!children"
    val request = OAuthRequest(Verb.GET, url, client.oauthService)
    request.addHeader("Accept", "application/json")
    request.addQuerystringParameter("count", requestedCount.toString())
    request.addQuerystringParameter("start", start.toString())
    val accessToken = OAuth1AccessToken(client.accessToken, client.accessTokenSecret)
    // Signing uses the stored access token and secret; the call is skipped when oauthService is
    // null.
    client.oauthService?.signRequest(accessToken, request)
    val response = request.send()
    if (response.isSuccessful) {
        try {
            val jsonroot = JSONObject(response.body)
            // Entries are read only when Message is Ok, but the paging block below runs for any
            // message.
            if (jsonroot.optString("Message") == "Ok") {
                val jsonresponse = jsonroot.optJSONObject("Response")
                if (jsonresponse != null) {
                    val jsonAlbums = jsonresponse.optJSONArray("Node")
                    if (jsonAlbums != null) {
                        val tmpFilterNames = filterNames
                        for (i in 0 until jsonAlbums.length()) {
                            val file = SmugMugFile(
                                jsonAlbums.optJSONObject(i),
                                (client.getStringPreference("pref-userid") ?: ""),
                                ""
                            )
                            // Only file types TYPE_CATEGORY and TYPE_GALLERY are listed; all others are skipped.
                            if (file.fileType == SmugMugFile.TYPE_CATEGORY || file.fileType == SmugMugFile.TYPE_GALLERY) {
                                // filterNames is one string, so contains is a substring test: a
                                // name matches if it appears anywhere in it. An empty filter keeps
                                // every category and gallery.
                                if (tmpFilterNames.isNotEmpty()) {
                                    if (tmpFilterNames.contains(file.filename)) {
                                        files.add(file)
                                    }
                                } else {
                                    files.add(file)
                                }
                            }
                        }
                    }
                }
            }
            // Response is read again here, independent of the Message check, so that it can drive
            // paging.
            val jsonresponse = jsonroot.optJSONObject("Response")
            if (jsonresponse != null) {
                val pages = jsonresponse.optJSONObject("Pages")
                if (pages != null) {
                    // RequestedCount falls back to the count that was asked for. A missing Total
                    // or Count counts as 0.
                    val rc = pages.optInt("RequestedCount", requestedCount)
                    val total = pages.optInt("Total", 0)
                    val count = pages.optInt("Count", 0)
                    val startpos = pages.optInt("Start", 0) + count
                    // Example: Start 1, Count 50 and Total 120 give startpos 51, and 50 < 120 asks
                    // for another page. A later page with Start 101 and Count 20 gives 121, and
                    // 120 < 120 fails, so the list is published.
                    if ((startpos - 1) < total) {
                        // The accumulated list is passed on, so later pages append to the same
                        // files; return keeps this call from also publishing.
                        client.listFolder(files, nodeId, listener, filterNames, rc, startpos)
                        return
                    } else {
                        // On the last page, the shared folder cache is replaced wholesale before
                        // the listener is told.
                        RemoteFileHelper.currentFolderContent.clear()
                        RemoteFileHelper.currentFolderContent.addAll(files)
                        listener?.onLoadDirectorySuccess(files)
                        return
                    }
                }
            }
            // Without a Pages object, no further page is requested and whatever was gathered is
            // published as complete.
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(files)
            listener?.onLoadDirectorySuccess(files)
        } catch (e: JSONException) {
            val errorMessage = e.message ?: "Error in listFolder"
            Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
            listener?.onLoadDirectoryFailure(-1, errorMessage)
        } catch (e: IOException) {
            val errorMessage = e.message ?: "Error in listFolder"
            Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
            listener?.onLoadDirectoryFailure(-1, errorMessage)
        }
    } else {
        val errorMessage = "Error in listFolder"
        Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
        listener?.onLoadDirectoryFailure(response.code, errorMessage)
    }
}
