/*
 * Once a token is available, sends a GET to me/drive with bearer and user-agent headers and
 * enqueues it, so GetUserInfoCallback converts the reply for the given listener. When a listener
 * is present, a token error is reported as -1 and no request is made.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Request

class GetUserInfoTokenListener(private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?, private val client: OneDriveRESTClient ) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            if (listener != null) {
                listener.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
                return
            }
        }

        val okHttpClient = client.newClient()
        val builder = client.baseUrl.addPathSegments("me/drive")
        val httpRequest = Request.Builder()
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
            .url(builder.build().toUrl())
            .get()
            .build()

        okHttpClient.newCall(httpRequest).enqueue(GetUserInfoCallback(listener))
    }
}
