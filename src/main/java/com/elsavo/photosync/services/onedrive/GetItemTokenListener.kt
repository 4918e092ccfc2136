/*
 * Runs once an access token is available, builds a GET for one drive item and enqueues it, so
 * GetItemCallback reports the outcome to the same listener. When a listener is present, a token
 * error is reported as -1 and no request is sent.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Request

class GetItemTokenListener(private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?, private val client: OneDriveRESTClient, private val localPath: String? ) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            if (listener != null) {
                listener.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
                return
            }
        }

        val okHttpClient = client.newClient()
        // The %1$s format only renders the getItem result as text; addPathSegments splits it on
        // slashes, and $select trims the reply to id, name and folder.
        val builder = client.baseUrl.addPathSegments(String.format("%1\$s", client.getItem(localPath))).addQueryParameter("\$select", "id,name,folder")
        val httpRequest = Request.Builder()
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
            .url(builder.build().toUrl())
            .get()
            .build()

        okHttpClient.newCall(httpRequest).enqueue(GetItemCallback(listener))

    }
}
