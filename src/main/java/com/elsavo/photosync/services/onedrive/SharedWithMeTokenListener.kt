/*
 * Requests the items shared with the signed-in user once an access token is available. The GET on
 * me/drive/sharedWithMe limits the returned fields with $select. An empty list, the listener and
 * the foldersOnly flag are handed to SharedWithMeResponseCallback, which receives the reply.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.ArrayList
import okhttp3.Request

class SharedWithMeTokenListener(
    private val listener: OneDriveRESTClient.LoadDirectoryListener?,
    private val client: OneDriveRESTClient,
    private val foldersOnly: Boolean
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null && listener != null) {
            listener.onLoadDirectoryFailure(-1, "Cannot refresh access token")
            return
        }

        // The list starts empty and is filled from the reply by the callback it is passed to.
        val files = ArrayList<RemoteFile>()

        val httpClient = client.newClient()

        // The dollar sign is escaped so Kotlin does not treat $select as a string template.
        val url = client.baseUrl.addPathSegments("me/drive/sharedWithMe").addQueryParameter("\$select", "id,name,remoteItem").build()
        val req: Request = Request.Builder()
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", PhotoSyncApp.appUserAgentString)
            .url(url.toUrl())
            .get()
            .build()

        httpClient.newCall(req).enqueue(SharedWithMeResponseCallback(listener, files, foldersOnly))
    }
}
