/*
 * Once a token is available, requests the drives of one site and enqueues the call, so
 * LoadDrivesCallback fills a fresh list and reports it to the directory listener. When a listener
 * is present, a token error is reported as -1 and no request is made.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.ArrayList
import okhttp3.Request

class LoadDrivesTokenListener(private val listener: OneDriveRESTClient.LoadDirectoryListener?, private val client: OneDriveRESTClient , private val siteId: String ) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            if (listener != null) {
                listener.onLoadDirectoryFailure(-1, "Cannot refresh access token")
                return
            }
        }

        val files = ArrayList<OneDriveFile>()
        val okHttpClient = client.newClient()
        // addPathSegment encodes each argument as one segment, so a siteId containing slashes
        // stays a single segment in sites/{siteId}/drives.
        val builder = client.baseUrl.addPathSegment("sites").addPathSegment(siteId).addPathSegment("drives")
        val httpRequest = Request.Builder()
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
            .url(builder.build().toUrl())
            .get()
            .build()

        val responseCallback = LoadDrivesCallback(listener, files)
        okHttpClient.newCall(httpRequest).enqueue(responseCallback)

    }

}
