/*
 * Runs once an access token is available and sends an authorized DELETE for the item that
 * client.getItem derives from fileId. DeleteFileCallback then reports the result.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.HttpUrl
import okhttp3.Request

class DeleteFileTokenListener(val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?, val client: OneDriveRESTClient, val fileId: String) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            if (listener != null) {
                listener?.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
                return
            }
        }

        val httpClient = client.newClient()
        // String.format with only "%1$s" just turns the item path into a string, and
        // addPathSegments then splits it on slashes into separate segments.
        val url: HttpUrl.Builder = client.baseUrl.addPathSegments(String.format("%1\$s", client.getItem(fileId)))
        val request: Request = Request.Builder()
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(url.build().toUrl())
                .delete()
                .build()
        httpClient.newCall(request).enqueue(DeleteFileCallback(fileId, listener))
    }

}
