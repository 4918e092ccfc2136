/*
 * Deletes the OneDrive upload session whose URL is held in the client's _uploadUrl, once an access
 * token is available. execute builds an authenticated DELETE request for that URL and sends it
 * asynchronously on the client's OkHttp client. Whether the call fails or gets a response,
 * _uploadUrl is cleared before the listener is told, so a later upload does not find the old
 * session. The listener learns only success or failure, and no response body is passed on.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONObject
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

class DeleteUploadSessionTokenListener(
    private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener?,
    private val client: OneDriveRESTClient
    ) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
        /**
         * Called with the access token, or with ex set when the token could not be refreshed; in
         * that case a present listener gets code -1 and the method returns without sending
         * anything.
         */
        override fun execute(accessToken: String?, ex: Exception?) {
            if (ex != null) {
                // Without a listener the request is still attempted
                listener?.let {
                    it.onJSONObjectResponseFailure(-1, "Cannot refresh access token")
                    return
                }
            }

            val okHttpClient = client.newClient()
            try {
                // If _uploadUrl is not a valid URL, this throws before any request is built.
                // Nothing is sent, the URL is kept, and the listener is told of the failure.
                val url: URL = URL(client._uploadUrl)
                val call = okHttpClient.newCall(
                    Request.Builder()
                        .header("Authorization", "Bearer $accessToken")
                        .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
                        .url(url)
                        .delete()
                        .build()
                )
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Logger.getLogger(com.elsavo.photosync.services.onedrive.OneDriveRESTClient.TAG)
                            .error(
                                PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Error deleting upload session"
                                )
                            )
                        // The session URL is dropped even though the delete may never have reached
                        // the server.
                        client._uploadUrl = null
                        listener?.onJSONObjectResponseFailure(
                            -1,
                            "Error deleting upload session"
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        client._uploadUrl = null
                        // Closing first frees the connection; the status code and message read
                        // below are still available on the Response object.
                        response.close()

                        if (!response.isSuccessful) {
                            listener?.onJSONObjectResponseFailure(
                                response.code,
                                response.message
                            )
                        } else {
                            // A successful delete carries no useful body, so an empty JSONObject
                            // is passed.
                            listener?.onJSONObjectResponseSuccess(JSONObject())
                        }
                    }
                })

            } catch (e: MalformedURLException) {
                Logger.getLogger(com.elsavo.photosync.services.onedrive.OneDriveRESTClient.TAG)
                    .error(
                        PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                            e,
                            "Error deleting upload session " + client._uploadUrl
                        )
                    )
                listener?.onJSONObjectResponseFailure(-1, "Error deleting upload session")
            }
        }

    }
