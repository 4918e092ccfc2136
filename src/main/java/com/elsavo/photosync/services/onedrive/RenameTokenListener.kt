/*
 * Sends a rename request once an access token has been obtained. execute receives either the token
 * or the refresh error. On success it sends one PATCH to the item path from client.getItem,
 * carrying the cleaned new name and both dates. The reply goes to RenameResponseCallback, which
 * reports back to the same listener.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.extensions.cleanFilename
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class RenameTokenListener(
    private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?,
    private val client: OneDriveRESTClient,
    private val fileId: String?,
    private val toName: String,
    private val dateCreated: Calendar,
    private val dateModified: Calendar
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        // A failed token refresh stops here, so no request is sent without a token.
        if (ex != null) {
            listener?.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
            return
        }

        val httpClient = client.newClient()

        val json = JSONObject()

        try {
            val fileSystemInfo = JSONObject()

            json.put("id", fileId)
            // The name passes through cleanFilename with the client's service configuration. The
            // `!!` throws if that configuration is null.
            json.put("name", toName.cleanFilename(client.serviceConfiguration!!))

            // Both dates are written in UTC with a literal Z. For example, 14:30:05 on a Calendar
            // in a UTC+2 zone is sent as T12:30:05Z.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")

            fileSystemInfo.put("createdDateTime", dateFormat.format(dateCreated.time))
            fileSystemInfo.put("lastModifiedDateTime", dateFormat.format(dateModified.time))
            json.put("fileSystemInfo", fileSystemInfo)
        } catch (ignore: JSONException) { }

        val requestBody: RequestBody = json.toString().toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())

        // The "%1$s" format only turns the getItem result into a string. addPathSegments then
        // splits it on slashes into separate segments.
        val url = client.baseUrl.addPathSegments(String.format("%1\$s", client.getItem(fileId))).build()
        val req: Request = Request.Builder()
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", PhotoSyncApp.appUserAgentString)
            .url(url.toUrl())
            .patch(requestBody)
            .build()

        httpClient.newCall(req).enqueue(RenameResponseCallback(fileId, toName, listener))
    }
}
