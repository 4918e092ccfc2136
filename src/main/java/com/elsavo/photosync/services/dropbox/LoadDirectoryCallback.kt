/*
 * Handles one page of a directory listing. Entries are parsed into DropboxFile objects, and hidden
 * ones are skipped. The rest are appended to a files list that is carried across pages. When
 * has_more is set, the client continues with the cursor, the same list and the same listener. When
 * it is not, the accumulated list replaces RemoteFileHelper.currentFolderContent and goes to
 * onLoadDirectorySuccess. Transport errors report -1. HTTP, API-level and JSON errors go to
 * onLoadDirectoryFailure with the response code, or the unauthorized code when a failed HTTP
 * request had no token.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteFileHelper
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * OkHttp callback to directory listing requests
 *
 */
class LoadDirectoryCallback(listener: DropboxRESTClient.LoadDirectoryListener?, client: DropboxRESTClient, remoteFile: DropboxFile, accessToken: String?, files: ArrayList<RemoteFile>) : Callback {
    private val listener: DropboxRESTClient.LoadDirectoryListener?
    private val client: DropboxRESTClient
    private val remoteFile: DropboxFile
    private val accessToken: String?
    private val files: ArrayList<RemoteFile>
    /**
     * No HTTP response exists here, so -1 is reported as the status code.
     */
    override fun onFailure(call: Call, e: IOException) {
        // Handle the error
        Logger.getLogger(DropboxRESTClient.Companion.TAG).error(PhotoSyncApp.getLogInfo()
                + PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: "))
        if (listener != null) {
            listener.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: "))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val responseString = response.body!!.string()
                val json = JSONObject(responseString)

                // Check for API level error
                val errorSummary = json.optString("error_summary", "")
                // An API error stops the listing at this page, so entries gathered from earlier
                // pages are not delivered to the listener.
                if (errorSummary.length > 0) {
                    Logger.getLogger(DropboxRESTClient.Companion.TAG).error(PhotoSyncApp.getLogInfo() + "loadDirectory: " + json.optString("error_summary"))
                    if (listener != null) {
                        listener.onLoadDirectoryFailure(response.code, json.optString("error_summary"))
                    }
                    return
                }
                response.close()
                val entries = json.optJSONArray("entries") // this is an array of JSON objects
                if (entries != null) {
                    Logger.getLogger(DropboxRESTClient.Companion.TAG).debug(PhotoSyncApp.getLogInfo() + "loadDirectory: found " + entries.length() + " entries")
                    val numEntries = entries.length()
                    for (i in 0 until numEntries) {
                        val entry = entries.optJSONObject(i) // this is an object of a file or folder
                        if (entry != null) {
                            // The stored account id defaults to an empty string when absent, and
                            // every entry is built with the same value.
                            val rootNameSpaceId = client.getStringPreference("pref-uid") ?: ""
                            val file = DropboxFile(entry, rootNameSpaceId)
                            // Hidden entries are dropped here, so they reach neither the listener
                            // nor currentFolderContent.
                            if (!file.isHidden()) {
                                files.add(file)
                            }
                        }
                    } // end for
                }

                // More directory listing results?
                val hasMore = json.optBoolean("has_more", false)
                val cursor = json.optString("cursor", "")
                if (hasMore) {
                    // For example, a two-page listing: this page appends its entries and hands on
                    // the cursor with the same files list, so the next page's entries are added to
                    // it.
                    client.loadDirectoryContinue(cursor, files, listener)
                } else {
                    // Store current folder content
                    RemoteFileHelper.currentFolderContent.clear()
                    RemoteFileHelper.currentFolderContent.addAll(files)

                    if (listener != null) {
                        listener.onLoadDirectorySuccess(files)
                    }
                }
            } catch (e: JSONException) {
                // A malformed response is reported as a failure
                listener?.onLoadDirectoryFailure(response.code, "Cannot load directory: " + e.message)
            }
        } else {
            val message = "Cannot load directory: " + response.message
            // The log records the fixed path and root namespace id to help trace which folder
            // failed.
            Logger.getLogger(DropboxRESTClient.Companion.TAG).error(PhotoSyncApp.getLogInfo() + "loadDirectory: " + response.message + ". path = " + client.fixPath(remoteFile.fullpath, true) + ", root id = " + client.rootNameSpaceId())
            // Without an access token the failure is reported as an authorization problem
            if (listener != null) {
                // A failing HTTP code with a null or empty token is reported as
                // DROPBOX_EXCEPTION_UNAUTHORIZED instead of the actual response code.
                listener.onLoadDirectoryFailure(if (accessToken != null && !accessToken.isEmpty()) response.code else DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED, message)
            }
            response.close()
        }
    } // end onResponse

    init {
        this.listener = listener
        this.client = client
        this.remoteFile = remoteFile
        this.accessToken = accessToken
        this.files = files
    }
}
