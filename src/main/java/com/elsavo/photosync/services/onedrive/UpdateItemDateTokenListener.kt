/*
 * Updates an item's created and modified dates once an access token has been obtained. execute
 * receives the token or the refresh error. It sends one PATCH whose body holds only fileSystemInfo
 * with the two dates, addressed through client.getItem. The reply is passed to
 * UpdateItemDateCallback, which reports back to the same listener.
 */
package com.elsavo.photosync.services.onedrive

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

class UpdateItemDateTokenListener(
    private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?,
    private val client: OneDriveRESTClient,
    private val dateCreated: Calendar,
    private val dateModified: Calendar,
    private val itemId: String?
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        // A failed refresh reports to the listener and sends nothing.
        if (ex != null) {
            listener?.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
            return
        }

        val httpClient = client.newClient()

        val json = JSONObject()

        try {
            val fileSystemInfo = JSONObject()
            // Both dates are converted to UTC with a literal Z. For example, 09:00:00 on a
            // Calendar in a UTC-5 zone is sent as T14:00:00Z.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")

            fileSystemInfo.put("createdDateTime", dateFormat.format(dateCreated.time))
            fileSystemInfo.put("lastModifiedDateTime", dateFormat.format(dateModified.time))
            json.put("fileSystemInfo", fileSystemInfo)
        } catch (ignore: JSONException) { }

        val requestBody: RequestBody = json.toString().toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())

        // The format call only turns the getItem result into a string. addPathSegments splits it
        // on slashes.
        val url = client.baseUrl.addPathSegments(String.format("%1\$s", client.getItem(itemId))).build()
        val req: Request = Request.Builder()
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", PhotoSyncApp.appUserAgentString)
            .url(url.toUrl())
            .patch(requestBody)
            .build()

        httpClient.newCall(req).enqueue(UpdateItemDateCallback(listener))
    }
}
