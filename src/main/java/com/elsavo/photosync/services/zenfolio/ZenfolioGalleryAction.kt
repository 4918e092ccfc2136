/*
 * Asks the Zenfolio service for the photos of one photo set. execute turns a "G:"-prefixed path
 * into a LoadPhotoSet request body whose params are the set id, "Full" and true, plus the client's
 * request id. It posts this with the app and token headers to SERVICE_SCOPE.
 * ZenfolioGalleryCallback, which gets the same listener, client and path, does the parsing.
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
 * Action to load the metadata for a file listing (within a gallery) from the Zenfolio API
 *
 */
class ZenfolioGalleryAction(
    private val listener: ZenfolioRESTClient.LoadDirectoryListener?,
    private val client: ZenfolioRESTClient,
    private val localpath: String
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    /**
     * A token failure is reported with code -1 and the exception message, or "unauthorized" when
     * the message is null.
     */
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.getLogInfo()))
            if (listener != null) {
                listener.onLoadDirectoryFailure(-1, ex.message ?: "unauthorized")
                return
            }
        }

        val okClient = client.newClient()


        var parentId = ""

        val jo = JSONObject()
        try {
            val params = JSONArray()
            // For "G:12345" the id is "12345" and params become [12345, "Full", true]. A suffix
            // that is not a number throws NumberFormatException, which the JSONException catch
            // below does not handle.
            if (localpath.startsWith("G:")) {
                parentId = localpath.substring(2)
                jo.put("method", "LoadPhotoSet")
                params.put(parentId.toLong())
                params.put("Full")
                params.put(true)
                jo.put("params", params)
                jo.put("id", client.requestId)
            } else {
                // Paths without the "G:" prefix send no request and fail with -1.
                listener?.onLoadDirectoryFailure(-1, "No files found")
                return
            }
        } catch (e: JSONException) {
            // cannot happen
        }

        val jsonString = jo.toString()
        val body = jsonString.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
            .header("X-Zenfolio-User-Agent", String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.getAppVersionString()))
            .header("X-Zenfolio-Token", client.authToken)
            .url(ZenfolioRESTClient.SERVICE_SCOPE)
            .post(body)
            .build()
        
        val call = okClient.newCall(request)
        // The call is queued, so the listener is reached later from the callback, not before
        // execute returns.
        call.enqueue(ZenfolioGalleryCallback(listener, client, localpath))
    }
}
