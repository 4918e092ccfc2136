/*
 * Runs once an access token is available and POSTs an empty JSON object to the createUploadSession
 * action for filename inside targetDir, authorized with the token as a bearer header.
 * CreateUploadSessionCallback relays the JSON reply or the failure to the listener.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class CreateUploadSessionTokenListener(val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?, val client: OneDriveRESTClient, val targetDir: String, val filename: String?) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            if (listener != null) {
                listener?.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
                return
            }
        }

        val httpClient = client.newClient()

        // The request body is just "{}"; the URL alone names the target.
        val data = JSONObject()

        val jsonString: String = data.toString()
        val body: RequestBody = jsonString.toByteArray().toRequestBody("application/json".toMediaType())



        val pathSegment = String.format("%1\$s:", filename)
        // For an item path "X" and filename "a.jpg", the path becomes
        // X:/a.jpg:/createUploadSession. addPathSegment encodes its argument as one segment, so a
        // slash in the filename is escaped rather than splitting the path.
        val url: HttpUrl.Builder = client.baseUrl.addPathSegments(String.format("%1\$s:", client.getItem(targetDir))).addPathSegment(pathSegment).addPathSegment("createUploadSession")

        val request: Request = Request.Builder()
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(url.build().toUrl())
                .post(body)
                .build()
        httpClient.newCall(request).enqueue(CreateUploadSessionCallback(listener))
    }

}
