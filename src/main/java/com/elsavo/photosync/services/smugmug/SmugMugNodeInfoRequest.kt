/*
 * Looks up a SmugMug node by id at api/v2/node/<nodeId> with an OAuth-signed GET and reports the
 * result to a NodeInfoListener. Success delivers the Node object, while an API-level Message other
 * than "Ok" becomes a failure carrying the body's Code and Message. Parse and IO errors report -1,
 * and a non-success HTTP status reports its status code. All paths are no-ops when listener is
 * null.
 */
package com.elsavo.photosync.services.smugmug

import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Response
import com.github.scribejava.core.model.Verb
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp

import java.io.IOException

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class SmugMugNodeInfoRequest(
    private val nodeId: String,
    private val client: SmugMugRESTClient,
    private val listener: SmugMugRESTClient.NodeInfoListener?,
) {
    fun execute() {
        val url = "https://www.smugmug.com/api/v2".stringByAddingPathComponent("node").stringByAddingPathComponent(nodeId)
        val request = OAuthRequest(Verb.GET, url, client.oauthService)
        request.addHeader("Accept", "application/json")
        client.oauthService?.signRequest(OAuth1AccessToken(client.accessToken, client.accessTokenSecret), request)

        val response: Response = request.send()
        if (response.isSuccessful) {
            try {
                val json = JSONObject(response.body)
                if (json.optString("Message") == "Ok") {
                    // An empty JSONObject stands in for a missing Node, so listeners never receive
                    // null and field reads fall back to their defaults.
                    listener?.onNodeInfoSuccess(
                        json.optJSONObject("Response")?.optJSONObject("Node") ?: JSONObject()
                    )
                } else {
                    val err = json.optString("Message")
                    Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + err)
                    // optInt yields 0 when the body has no Code.
                    listener?.onNodeInfoFailure(json.optInt("Code"), err)
                }
            } catch (e: JSONException) {
                val err = e.message ?: "Error in node info"
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + err)
                listener?.onNodeInfoFailure(-1, err)
            } catch (e: IOException) {
                val err = e.message ?: "Error in node info"
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + err)
                listener?.onNodeInfoFailure(-1, err)
            }
        } else {
            // Unlike the API-level failure above, an HTTP failure is not logged.
            listener?.onNodeInfoFailure(response.code, "Error in node info")
        }
    }
}
