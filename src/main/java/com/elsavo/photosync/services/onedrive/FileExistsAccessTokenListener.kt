/*
 * Checks whether a named file is present in a remote folder once an access token is available.
 * execute turns the folder path into a children query, or reuses a paging URL handed back as the
 * path, then enqueues the GET on a client from OneDriveRESTClient.
 * OneDriveRESTClientFileExistsCallback reads the reply and reports the result to the listener.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Request

class FileExistsAccessTokenListener(private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?,
                                    private val client: OneDriveRESTClient,
                                    private val localPath: String?,
                                    private val filename: String,
                                    private val filesize: Long) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        // A token error is reported only when a listener is set, and the code is always -1 because
        // no HTTP status exists at this point.
        if (ex != null && listener != null) {
            listener.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
            return
        }

        val fixedPath = client.fixLocalPath(localPath)

        // quick search
        val urlString: String
        // A path beginning with http is already a full URL, such as the next page of an earlier
        // listing, so it is requested unchanged and no filter is added.
        if (fixedPath.startsWith("http")) {
            urlString = fixedPath // e.g. nextLink
        } else {
            val urlBuilder = client.baseUrl.addPathSegments(String.format("%1\$s/children", client.getItem(fixedPath)))
            urlBuilder.addQueryParameter("${'$'}select", "name,size,id,parentReference")
            // The server-side name filter is added only for names that are entirely ASCII and
            // contain no single quote, because a quote would end the quoted literal. For example,
            // photo.jpg is sent as name eq 'photo.jpg', while it's.jpg or café.jpg lists every
            // child and leaves the matching to the callback.
            if (filename.matches(Regex("\\A\\p{ASCII}*\\z")) && !filename.contains("'")) {
                urlBuilder.addQueryParameter("filter", String.format("name eq '%1\$s'", filename))
            }
            urlString = urlBuilder.build().toString()
        }

        val request = Request.Builder()
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(urlString)
                .get()
                .build()
        val callback = OneDriveRESTClientFileExistsCallback(fixedPath, filename, listener, client, filesize)
        client.newClient().newCall(request).enqueue(callback)
    }
}
