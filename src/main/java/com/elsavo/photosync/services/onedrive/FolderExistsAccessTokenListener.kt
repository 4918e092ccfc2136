/*
 * Starts a check for whether a subfolder with a given name exists under a remote folder, once an
 * access token is available. execute logs the check and builds a children query asking for the
 * folder facet, or reuses a paging URL. It then enqueues the request with a FolderExistsCallback,
 * which decides whether the folder was found and follows further pages.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Request
import org.apache.log4j.Logger

class FolderExistsAccessTokenListener(private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?,
                                      private val filename: String,
                                      private val localPath: String?,
                                      private val client: OneDriveRESTClient) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null && listener != null) {
            listener.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
            return
        }

        Logger.getLogger(OneDriveRESTClient.TAG).debug(PhotoSyncApp.getLogInfo() + String.format("Check if %1\$s exists in %2\$s", filename, localPath))

        val fixedPath = client.fixLocalPath(localPath)

        // build the search
        val urlString: String
        if (fixedPath.startsWith("http")) {
            urlString = fixedPath // e.g. nextLink
        } else {
            val urlBuilder = client.baseUrl.addPathSegments(String.format("%1\$s/children", client.getItem(fixedPath)))
            // Selecting folder returns the folder facet, which FolderExistsCallback needs to tell
            // a folder apart from a file with the same name.
            urlBuilder.addQueryParameter("${'$'}select", "name,id,folder,parentReference")
            // Names that cannot be safely quoted in the filter, meaning non-ASCII names or names
            // containing a single quote, fall back to listing only entries that are folders, with
            // the name matched by the callback. For example, Holiday is filtered by name, while
            // Mum's lists every subfolder.
            if (filename.matches(Regex("\\A\\p{ASCII}*\\z")) && !filename.contains("'")) {
                urlBuilder.addQueryParameter("filter", String.format("name eq '%1\$s'", filename))
            } else {
                urlBuilder.addQueryParameter("filter", "folder ne null")
            }
            urlString = urlBuilder.build().toString()
        }

        // build request
        val request = Request.Builder()
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(urlString)
                .get()
                .build()
        val callback = FolderExistsCallback(listener, filename, client)
        client.newClient().newCall(request).enqueue(callback)
    }
}
