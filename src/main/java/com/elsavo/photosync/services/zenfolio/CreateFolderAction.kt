/*
 * Builds and sends a JSON-RPC style request that creates a folder under a parent id, once the
 * access token step has run. execute passes an upstream error straight to the listener. Otherwise
 * it resolves the parent and fills in method, params and id. It then posts the body to the service
 * URL with the owner's auth token header and hands the reply to CreateFolderResponseCallback,
 * which runs on an OkHttp background thread.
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

class CreateFolderAction(private val createListener: ZenfolioRESTClient.CreateFolderListener?,
                         private val owner: ZenfolioRESTClient,
                         private val parent: String?,
                         private val type: Int,
                         private val folderName: String?) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        // If an error arrives and a listener is set, execute reports it with code -1 and returns
        // without building a request.
        if (ex != null) {
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo))
            createListener?.let {
                it.onCreateFolderFailure(-1, ex.message ?: "unauthorized")
                return
            }
        }

        val httpClient: OkHttpClient = owner.newClient()

        // Build JSON Object
        val json = JSONObject()
        try {
            val params = JSONArray()
            var parentToUse: String? = parent
            // A null, empty or "/" parent means the account root from owner.getRootId(). For
            // example, parent "/" with root "7" sends 7 as the first param.
            if (parentToUse.isNullOrEmpty() || parentToUse == "/") {
                parentToUse = owner.getRootId()
            }
            // Type 0 sends CreateGroup with [parentId, {Title}]. Any other type sends
            // CreatePhotoSet with [parentId, "Gallery", {Title}].
            if (type == 0) {
                json.put("method", "CreateGroup")
                params.put(parentToUse!!.toLong())
                params.put(JSONObject().also { it.put("Title", folderName) })
                json.put("params", params)
                json.put("id", owner.requestId)
            } else {
                json.put("method", "CreatePhotoSet")
                params.put(parentToUse!!.toLong())
                params.put("Gallery")
                params.put(JSONObject().also { it.put("Title", folderName) })
                json.put("params", params)
                json.put("id", owner.requestId)
            }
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

        // enqueue returns at once, so success or failure reaches createListener later through the
        // callback and never from execute itself.
        httpClient.newCall(request).enqueue(CreateFolderResponseCallback(createListener))
    }
}
