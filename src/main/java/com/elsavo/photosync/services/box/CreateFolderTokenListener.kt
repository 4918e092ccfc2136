/*
 * Creates one named folder on Box under the folder that getFolderId resolves for localpath, once
 * an access token is available. It first asks folderExistsInPath whether the trimmed name already
 * exists and reuses that id when it is found. Only when the name is not found does it POST a
 * create request to the folders endpoint. Each path ends in a success callback with a folder id or
 * a failure callback with a status and message. A 409 conflict reply counts as success with the
 * conflicting item's id.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class CreateFolderTokenListener(private val folder: String, private val boxClient: BoxRESTClient, private val localpath: String?, private val listener: BoxRESTClient.CreateFolderListener?) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        // Strips every character at or below a space from both ends. The trimmed name is used both
        // for the lookup and for the create body.
        val s = folder.trim { it <= ' ' }
        boxClient.folderExistsInPath(localpath, s, object : BoxRESTClient.FolderExistsListener {
            override fun onFolderExistsFailure(statusCode: Int, statusText: String) {
                listener?.onCreateFolderFailure(statusCode, statusText)
            }

            override fun onNotFoundFolder() {
                // try to create the folder
                val client = boxClient.newClient()
                val jsonBody: JSONObject = JSONObject()
                val jsonParentObject: JSONObject = JSONObject()
                try {
                    jsonBody.put("name", s)
                    // The parent id comes from the client's mapping of localpath, so the new
                    // folder is created inside that folder.
                    jsonParentObject.put("id", boxClient.getFolderId(localpath))
                    jsonBody.put("parent", jsonParentObject)
                } catch (e: JSONException) {
                }
                val JSON = "application/json".toMediaType()
                // The body is the JSON object encoded as UTF-8 bytes, with a name field and a
                // parent object holding the id, for example name Photos under parent id 123.
                val body = RequestBody.create(JSON, jsonBody.toString().toByteArray(Charsets.UTF_8))
                // Targets the folders collection of version 2.0 of the Box API on the api.box.com
                // host.
                val urlBuilder = HttpUrl.Builder()
                    .scheme("https")
                    .host("api.box.com")
                    .addPathSegment("2.0")
                    .addPathSegment("folders")
                client.newCall(Request.Builder()
                    .url(urlBuilder.build().toUrl())
                    .addHeader("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot create folder"))
                        listener?.onCreateFolderFailure(-1, "Cannot create folder")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        var qe: Exception? = null
                        try {
                            val responseText = response.body!!.string()
                            val responseObj = JSONObject(responseText)
                            response.close()
                            // Box reports a name clash as status 409 inside the JSON body, even
                            // though the folder with that name already exists. The id of the first
                            // conflicting entry is then taken as the folder's id.
                            if (responseObj.optLong("status") == 409L) {
                                // folder already exists
                                try {
                                    // If any level of this chain is missing, the null result
                                    // throws when the next method is called on it. That exception
                                    // is caught below and reported as a failure with the body's
                                    // status and message.
                                    val folderId = responseObj
                                        .optJSONObject("context_info").optJSONArray("conflicts")
                                        .optJSONObject(0).optString("id")
                                    listener?.onCreateFolderSuccess(folderId)
                                    return
                                } catch (e: Exception) {
                                    qe = e
                                    Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot create folder"))
                                    listener?.onCreateFolderFailure(responseObj.optInt("status"), responseObj.optString("message"))
                                    return
                                }
                            }
                            // A body with no type field counts as success, and its id field is
                            // passed on.
                            if (responseObj.optString("type") != "error") {
                                listener?.onCreateFolderSuccess(responseObj.optString("id"))
                            } else {
                                Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + responseObj.optString("message"))
                                listener?.onCreateFolderFailure(responseObj.optInt("status"), responseObj.optString("message"))
                            }
                        } catch (e: JSONException) {
                            qe = e
                            Logger.getLogger(BoxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot create folder"))
                            listener?.onCreateFolderFailure(response.code, "Cannot create folder")
                        }
                    }
                })
            }

            // An existing folder with the same name is reused, and no request is sent.
            override fun onFoundFolder(folderId: String) {
                listener?.onCreateFolderSuccess(folderId)
            }
        })
    }
}
