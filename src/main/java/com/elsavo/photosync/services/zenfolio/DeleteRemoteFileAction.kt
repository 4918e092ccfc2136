/*
 * Sends a JSON-RPC style delete for one remote item once the access token step has run, and passes
 * the reply to DeleteFileResponseCallback. The request carries the owner's auth token in a header
 * and a request id taken from the owner. It is posted as JSON to the service URL.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Deletes one remote item by id. fileType TYPE_FILE uses DeletePhoto and every other type uses
 * DeleteGalleryFile.
 */
class DeleteRemoteFileAction(private val deleteListener: AbstractPhotoSyncTransferClient.DeleteFileListener?,
                             private val owner: ZenfolioRESTClient,
                             private val fileType: Int,
                             private val remoteImageId: String?
                            ) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        // When an error arrives and a listener is set, execute reports it with code -1 and returns
        // without sending anything.
        if (ex != null) {
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo))
            deleteListener?.let {
                it.onFileDeleteFailure(-1, ex.message ?: "unauthorized")
                return
            }
        }

        val httpClient: OkHttpClient = owner.newClient()

        // Build JSON Object
        val json = JSONObject()
        try {
            val params = JSONArray()
            if (fileType == ZenfolioFile.TYPE_FILE) {
                json.put("method", "DeletePhoto")
            } else {
                json.put("method", "DeleteGalleryFile")
            }
            // params holds only the id as given, so an id of "12345" sends ["12345"].
            params.put(remoteImageId)
            json.put("params", params)
            json.put("id", owner.requestId)
        } catch (_: JSONException) {
        }
        val jsonBody = json.toString()

        val body: RequestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .header("User-Agent", PhotoSyncApp.appUserAgentString)
            .header("X-Zenfolio-User-Agent", String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.appVersionString))
            .header("X-Zenfolio-Token", owner.authToken)
            .url(ZenfolioRESTClient.SERVICE_SCOPE)
            .post(body)
            .build()

        // The call runs asynchronously, so the outcome reaches deleteListener only through the
        // callback and never as a return value.
        httpClient.newCall(request).enqueue(DeleteFileResponseCallback(deleteListener))
    }
}
