/*
 * Fetches one album's record from the SmugMug API v2 inside a coroutine and hands it to a
 * node-info listener. The request is built on the album path, signed with the client's stored
 * OAuth 1 token and secret, and sent. The JSON reply's Message field then chooses between success
 * and failure. An HTTP error, an API error and a parse error each end in onNodeInfoFailure.
 */
package com.elsavo.photosync.services.smugmug

import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Verb
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import kotlinx.coroutines.CoroutineScope
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

internal class SmugMugRESTClientAlbumInfoTask(private val albumId: String,
                                              private val client: SmugMugRESTClient,
                                              private val listener: SmugMugRESTClient.NodeInfoListener?): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        val url = "https://www.smugmug.com/api/v2"
        // The album id is added as a path segment after the album segment of the v2 base URL.
        val albumRequest = OAuthRequest(Verb.GET, url.stringByAddingPathComponent("album").stringByAddingPathComponent(albumId), client.oauthService)
        albumRequest.addHeader("Accept", "application/json")

        val accessToken = OAuth1AccessToken(client.accessToken, client.accessTokenSecret)
        // Signing uses the client's current token pair, so the access token must already have been
        // obtained; when oauthService is null, the request is sent unsigned.
        client.oauthService?.signRequest(accessToken, albumRequest)
        val albumResponse = albumRequest.send()
        if (albumResponse.isSuccessful) {
            try {
                val data = JSONObject(albumResponse.body)
                // A successful HTTP reply can still carry an API error, so only a Message of Ok
                // counts as success. A missing Response.Album gives an empty object, not null.
                if (data.optString("Message") == "Ok") {
                    listener?.onNodeInfoSuccess(data.optJSONObject("Response")?.optJSONObject("Album") ?: JSONObject())
                } else {
                    val statusText = data.optString("Message")!!
                    Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + statusText)
                    // The API's own Code field is passed on; optInt gives 0 when it is absent.
                    listener?.onNodeInfoFailure(data.optInt("Code"), statusText)
                }
            }  catch (e: JSONException) {
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + (e.message ?: "Error in node info"))
                // -1 marks a local parse error rather than an HTTP status.
                listener?.onNodeInfoFailure(-1, e.message ?: "Error in node info")
            } catch (e: IOException) {
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + (e.message ?: "Error in node info"))
                listener?.onNodeInfoFailure(-1, e.message ?: "Error in node info")
            }
        } else {
            // Here the HTTP status code is passed on unchanged, with a fixed message.
            listener?.onNodeInfoFailure(albumResponse.code, "Error in node info")
        }
    }
}
