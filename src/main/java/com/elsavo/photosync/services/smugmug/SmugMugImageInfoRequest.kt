/*
 * Fetches media info for a SmugMug resource by appending uri to the host, signing the GET with the
 * client's access token, and sending the LargestImage and/or LargestVideo object from the response
 * to a JSON listener. Both lookups are independent, so a response holding both produces two
 * success callbacks. When neither object is present, or Message is not "Ok", the listener gets a
 * 400 failure even though HTTP succeeded. Exceptions report -1, and HTTP errors report the server
 * status code with the body's Message when the body parses.
 */
package com.elsavo.photosync.services.smugmug

import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Response
import com.github.scribejava.core.model.Verb
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.IOException

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class SmugMugImageInfoRequest(
    private val uri: String,
    private val client: SmugMugRESTClient,
    private val listener: AbstractPhotoSyncTransferClient.JSONObjectResponseListener,
) {
    fun execute() {
        val url = "https://www.smugmug.com/".stringByAddingPathComponent(uri)
        val request = OAuthRequest(Verb.GET, url, client.oauthService)
        request.addHeader("Accept", "application/json")
        client.oauthService?.signRequest(OAuth1AccessToken(client.accessToken, client.accessTokenSecret), request)

        val response: Response = request.send()
        if (response.isSuccessful) {
            try {
                val json = JSONObject(response.body)
                // found ensures exactly one failure callback fires when no success callback did.
                var found = false
                if (json.optString("Message") == "Ok") {
                    json.optJSONObject("Response")?.optJSONObject("LargestImage")?.let {
                        listener.onJSONObjectResponseSuccess(it)
                        found = true
                    }
                    json.optJSONObject("Response")?.optJSONObject("LargestVideo")?.let {
                        listener.onJSONObjectResponseSuccess(it)
                        found = true
                    }
                }
                if (!found) {
                    val err = "No image info available"
                    listener.onJSONObjectResponseFailure(400, err)
                }
            } catch (e: JSONException) {
                // The log uses the raw message or the fallback text, while the listener gets a
                // message built by PhotoSyncApp.getExceptionMessage with a prefix.
                val err = if (e.message.isNullOrEmpty()) "No image info available" else e.message
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + err)
                listener.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, "No image info available: "))
            } catch (e: IOException) {
                val err = if (e.message.isNullOrEmpty()) "No image info available" else e.message
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + err)
                listener.onJSONObjectResponseFailure(-1, PhotoSyncApp.getExceptionMessage(e, "No image info available: "))
            }
        } else {
            // An error body may not be JSON; in that case json is null and the default text is
            // used.
            val json = try { JSONObject(response.body) } catch (e: JSONException) { null }
            // optString returns the default when Message is missing.
            val err = json?.optString("Message", "No image info available") ?: "No image info available"
            Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + err)
            listener.onJSONObjectResponseFailure(response.code, err)
        }
    }
}
