/*
 * Sends one JSON POST to the Zenfolio service URL asking for a folder listing, or answers at once
 * with an empty list. execute runs when an access-token step completes. It chooses
 * LoadGroupHierarchy for the top level or LoadGroup for a numeric group id, and adds the
 * user-agent and auth-token headers. The asynchronous reply goes to
 * ZenfolioLoadDirectoriesCallback, which reports to the listener.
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

/**
 * Builds and sends the request that lists folders under rootFolder. Results reach listener through
 * ZenfolioLoadDirectoriesCallback.
 */
internal class LoadDirectoriesAction(private val listener: ZenfolioRESTClient.LoadDirectoryListener?, private val client: ZenfolioRESTClient, private val rootFolder: String?) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    /**
     * An error from the token step is logged and reported with status -1. The return sits inside
     * the listener check, so with no listener the request is still built and sent.
     */
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            val logger = Logger.getLogger(ZenfolioRESTClient.TAG)
            logger.error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo))

            if (listener != null) {
                listener.onLoadDirectoryFailure(-1, ex.message ?: "unauthorized")
                return
            }
        }

        // This shadows the client property: from here on, client is the new HTTP client and
        // this.client is the Zenfolio client that supplies display name, request id and auth
        // token.
        val client = client.newClient()

        val jsonRequest = JSONObject()
        try {
            val jsonRequestParams = JSONArray()
            // Null, empty and "/" all mean the top level, which is loaded by the client's display
            // name. An id starting with "G:" gets an empty list and no network call.
            if (rootFolder == null || rootFolder.isEmpty() || rootFolder == "/") {
                // Default root part of the hierarchy
                jsonRequest.put("method", "LoadGroupHierarchy")
                jsonRequestParams.put(this.client.displayName)
                jsonRequest.put("params", jsonRequestParams)
                jsonRequest.put("id", this.client.requestId)
            } else if (rootFolder.startsWith("G:")) {
                // Return empty list
                listener?.onLoadDirectorySuccess(ArrayList())
                return
            } else {
                jsonRequest.put("method", "LoadGroup")
                // rootFolder must be numeric here, since toLong throws otherwise; for "12345" the
                // params become [12345, "Full", true].
                jsonRequestParams.put(rootFolder.toLong())
                jsonRequestParams.put("Full")
                jsonRequestParams.put(true)
                jsonRequest.put("params", jsonRequestParams)

                jsonRequest.put("id", this.client.requestId)
            }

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

        client.newCall(request).enqueue(ZenfolioLoadDirectoriesCallback(listener, this.client))
    }

}
