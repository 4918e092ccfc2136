/*
 * Sends an OAuth1-signed DELETE to the SmugMug URL built from imageID and reports the result to
 * the optional listener. send() runs synchronously on the calling thread. The JSON body's Message
 * field decides success, and every other path reports a failure code with a message.
 */
package com.elsavo.photosync.services.smugmug

import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Verb
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList

/*
 * Implementation of the deleteRemoteFileWithId logic.
 */

internal fun SmugMugRESTClient.deleteRemoteFileWithIdOnServer(imageID: String?, listener: AbstractPhotoSyncTransferClient.DeleteFileListener?) {

    val fields = ArrayList<Any>()

    val request = OAuthRequest(Verb.DELETE, "https://www.smugmug.com/".stringByAddingPathComponent(imageID), oauthService)
    request.addHeader("Accept", "application/json")

    val mimeType = ""
    request.addHeader("Content-Type", mimeType)

    val token = OAuth1AccessToken(accessToken, accessTokenSecret)
    // oauthService must be non-null here, and signing happens after the request is fully built and
    // before send().
    oauthService!!.signRequest(token, request)
    val response = request.send()

    // Parse response
    if (response.isSuccessful) {
        try {
            val responseBody = response.body
            val jsonObject = JSONObject(responseBody)
            // A 2xx status alone is not success: only a body whose Message is "Ok" counts. Any
            // other message reports the body's Code, and optInt gives 0 when Code is absent.
            if (jsonObject.optString("Message") == "Ok") {
                listener?.onFileDeleteSuccess(0, "success")
            } else {
                // Error
                val errorMesssage = jsonObject.optString("Message")
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMesssage)
                listener?.onFileDeleteFailure(jsonObject.optInt("Code"), errorMesssage)
            }

        } catch (e: JSONException) {
            // A null or empty exception message falls back to a fixed text, and -1 marks a local
            // parse or read error rather than an HTTP code.
            val msg = if (e.message.isNullOrEmpty()) "Error deleting file" else e.message!!
            Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + msg)
            listener?.onFileDeleteFailure(-1, msg)
        } catch (e: IOException) {
            val msg = if (e.message.isNullOrEmpty()) "Error deleting file" else e.message!!
            Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + msg)
            listener?.onFileDeleteFailure(-1, msg)
        }

    } else {
        // Non-2xx responses report the HTTP code without reading the body.
        listener?.onFileDeleteFailure(response.code, "Error deleting file")
    }
}
