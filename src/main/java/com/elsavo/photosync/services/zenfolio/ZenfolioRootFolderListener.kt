/*
 * Runs once the access token step finishes. Unless an exception is reported to a listener, it
 * posts a "LoadGroupHierarchy" request for client.displayName to SERVICE_SCOPE, with
 * client.authToken in the X-Zenfolio-Token header. The reply goes to ZenfolioRootFolderCallback,
 * which reports to the same listener. The call is enqueued, so execute returns before any reply
 * arrives.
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

// zenfolio get root folder listener
class ZenfolioRootFolderListener(private val listener: ZenfolioRESTClient.RootDirectoryListener?, private val client: ZenfolioRESTClient) :
    AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    /**
     * The accessToken argument is not read; the token header comes from client.authToken instead.
     */
    override fun execute(accessToken: String?, ex: Exception?) {
        var exception = ex
        if (exception != null) {
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(exception, PhotoSyncApp.getLogInfo()))
            // without a listener to notify, the request is still sent
            if (listener != null) {
                // The "unauthorized" fallback covers exceptions whose message is null.
                listener.onRootDirectoryFailure(-1, exception.message ?: "unauthorized")
                return
            }
        }

        val requestClient = client.newClient()
        val jsonObject = JSONObject()
        try {
            val jsonParams = JSONArray()
            jsonObject.put("method", "LoadGroupHierarchy")
            jsonParams.put(client.displayName)
            // params is a one-element array holding the display name, and "id" takes
            // client.requestId.
            jsonObject.put("params", jsonParams)
            jsonObject.put("id", client.requestId)
        } catch (e: JSONException) {
        }
        val requestBody = jsonObject.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
            .header("X-Zenfolio-User-Agent", String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.getAppVersionString()))
            .header("X-Zenfolio-Token", client.authToken)
            .url(ZenfolioRESTClient.SERVICE_SCOPE)
            .post(requestBody)
            .build()
        requestClient.newCall(request).enqueue(ZenfolioRootFolderCallback(listener))
    }
}
