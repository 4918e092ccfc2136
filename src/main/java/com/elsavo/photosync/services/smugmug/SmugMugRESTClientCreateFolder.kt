package com.elsavo.photosync.services.smugmug

import com.github.scribejava.core.model.OAuth1AccessToken
import com.github.scribejava.core.model.OAuthRequest
import com.github.scribejava.core.model.Verb
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Implementation of the createFolder logic to create a folder or album on the SmugMug server
 *
 * @param nodeId: ID of the parent node
 * @param folder: name of the new folder
 * @param isFolder: boolean indicating folder type
 * @param isPublic: boolean indicating public access setting
 * @param listener: listener invoked on completion, or null
 *
 */

internal fun SmugMugRESTClient.createFolderOnServer(
    nodeId: String,
    folder: String?,
    isFolder: Boolean,
    isPublic: Boolean,
    listener: SmugMugRESTClient.CreateFolderListener?
) {

    // "!children" is joined without a separator, so it becomes part of the last path segment and
    // the POST creates a child of nodeId.
    val url = "https://www.smugmug.com/api/v2".stringByAddingPathComponent("node").stringByAddingPathComponent(nodeId) + "!children"

    val request = OAuthRequest(Verb.POST, url, oauthService)
    request.addHeader("Accept", "application/json")
    request.addBodyParameter("Type", if (isFolder) "Folder" else "Album")
    request.addBodyParameter("Name", folder)
    request.addBodyParameter("Privacy", if (isPublic) "Public" else "Private")

    val token = OAuth1AccessToken(accessToken, accessTokenSecret)
    // Signing must come after every addBodyParameter, since an OAuth 1.0a signature covers the
    // form body parameters and a later parameter would break it.
    oauthService!!.signRequest(token, request)
    val response = request.send()

    // Parse response
    if (response.isSuccessful) {
        try {
            val jsonObject = JSONObject(response.body)
            val message = jsonObject.optString("Message")
            // A 2xx status alone is not success; only a Message of "Created" is, and any other
            // message is reported with the HTTP status code.
            if (message == "Created") {
                val responseObject = jsonObject.optJSONObject("Response")
                if (responseObject != null) {
                    val nodeObject = responseObject.optJSONObject("Node")
                    if (nodeObject != null) {
                        val nodeId = nodeObject.optString("NodeID")
                        listener?.onCreateFolderSuccess(nodeId)
                        // Returning here means the failure below fires only when Response or Node
                        // is absent.
                        return
                    }
                }
                // Did not get a node ID from the response
                listener?.onCreateFolderFailure(201, "Error creating node: No node ID found")
            } else {
                val errorMessage = jsonObject.optString("Message")
                Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
                listener?.onCreateFolderFailure(response.code, errorMessage)
            }
        } catch (e: JSONException) {
            // The log gets the raw exception text with a fixed fallback, while the listener gets
            // the prefixed message.
            val msg = if (e.message.isNullOrEmpty()) "Error finding file" else e.message
            Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + msg)
            listener?.onCreateFolderFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error creating folder: "))
        } catch (e: IOException) {
            val msg = if (e.message.isNullOrEmpty()) "Error finding file" else e.message
            Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + msg)
            listener?.onCreateFolderFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error creating folder: "))
        }
    } else {
        // A non-JSON error body falls back to the default message, so the listener is still
        // notified.
        val message = try {
            val jsonObject = JSONObject(response.body)
            jsonObject.optString("Message", "Error creating folder")
        } catch (e: JSONException) {
            "Error creating folder"
        }
        Logger.getLogger(SmugMugRESTClient.TAG).error(PhotoSyncApp.logInfo + message)
        listener?.onCreateFolderFailure(response.code, message)
    }
}
