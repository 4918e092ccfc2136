/*
 * Requests the signed-in user's private profile from the Zenfolio service and passes the reply to
 * LoadPrivateProfileCallback. execute runs after the access-token step. It builds a
 * LoadPrivateProfile call with an empty params array and the client's request id, then posts it
 * with the app user-agent and auth-token headers. The callback then calls the listener with the
 * result.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class LoadPrivateProfileAction(private val listener: ZenfolioRESTClient.PrivateProfileListener?, private val client: ZenfolioRESTClient) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    /**
     * A token error is logged and reported with status -1. The return sits inside the listener
     * check, so without a listener the request still goes out.
     */
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            val logger = Logger.getLogger(ZenfolioRESTClient.TAG)
            logger.error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo))

            if (listener != null) {
                listener.onPrivateProfileFailure(-1, ex.message ?: "unauthorized")
                return
            }
        }

        // This shadows the client property; this.client still names the Zenfolio client used for
        // request id and token.
        val client = client.newClient()

        val jsonRequest = JSONObject()
        try {
            val jsonRequestParams = JSONArray()
            jsonRequest.put("method", "LoadPrivateProfile")
            jsonRequest.put("params", jsonRequestParams)
            jsonRequest.put("id", this.client.requestId)
        } catch (ex2: JSONException) {
        }

        val body = jsonRequest.toString().toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
                .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
                .header("X-Zenfolio-User-Agent", String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.getAppVersionString()))
                .header("X-Zenfolio-Token", this.client.authToken)
                .url(ZenfolioRESTClient.SERVICE_SCOPE!!)
                .post(body)
                .build()

        client.newCall(request).enqueue(LoadPrivateProfileCallback(listener))
    }

}
