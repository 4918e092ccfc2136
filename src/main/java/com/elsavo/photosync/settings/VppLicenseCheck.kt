/*
 * Sends the VPP id and the local user id to the license server as an HTTPS JSON POST, but only
 * when the device has connectivity. The call runs asynchronously and VppLicenseCallback handles
 * the reply. Without connectivity no request is made, and any error while building or queueing the
 * request is logged.
 */
package com.elsavo.photosync.settings

import com.elsavo.photosync.PhotoSyncApp
import kotlin.text.Charsets
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

fun PhotoSyncPrefs.checkVPPLicense(vpp_id: String) {
    try {
        if (PhotoSyncApp.isConnectedToInternet()) {
            val okHttpClient: OkHttpClient = newClient()
            val json: JSONObject = JSONObject()
            try {
                json.put("vpp_id", vpp_id)
                json.put("user_id", getUUID().toString())
            } catch (je: JSONException) {
            }
            // The body has no media type; it is the UTF-8 bytes of text such as
            // {"vpp_id":"A1","user_id":"<uuid>"}.
            val requestBody: RequestBody = json.toString().toByteArray(Charsets.UTF_8).toRequestBody()
            val urlBuilder: HttpUrl.Builder = HttpUrl.Builder()
                .scheme("https")
                .host("download.vendor.example")
                .port(443)
                .addPathSegments("vpp/vpp.php")
            val request: Request =
                Request.Builder().url(urlBuilder.build().toUrl()).post(requestBody)
                    .build()
            // enqueue returns at once, and the result arrives later on an OkHttp worker thread.
            okHttpClient.newCall(request).enqueue(VppLicenseCallback())
        }
    } catch (e: Exception) {
        Logger.getLogger(PhotoSyncPrefs.TAG)
            .error(PhotoSyncApp.logInfo + "Cannot connect to vendor.example to get the adwords list")
    }
}
