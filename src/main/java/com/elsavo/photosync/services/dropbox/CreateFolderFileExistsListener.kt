/*
 * Decides the second step of folder creation. An existing path is reported to the caller as
 * success. Any existence failure, whether a missing path, an HTTP error or a network error,
 * triggers a create_folder POST, and CreateFolderCallback delivers its outcome to the same
 * listener.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class CreateFolderFileExistsListener(
    private val listener: DropboxRESTClient.CreateFolderListener?, private val restClient: DropboxRESTClient,
    private val newFolder: DropboxFile, private val accessToken: String?
) : DropboxRESTClient.FileExistsListener {

    override fun onFileExistsSuccess(entry: JSONObject) {
        listener?.onCreateFolderSuccess(entry)
    }

    override fun onFileExistsFailure(statusCode: Int, statusText: String) {
        val client = restClient.newClient()

        val jsonObject = JSONObject()
        try {
            // If the put fails, the error is logged and the body is sent as an empty JSON object.
            jsonObject.put("path", restClient.fixPath(newFolder.fullpath, true))
        } catch (e: JSONException) {
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error creating JSON object for loadDirectory: "))
        }
        val body = jsonObject.toString().toRequestBody("application/json".toMediaType())

        client.newCall(
            Request.Builder()
                .url("https://api.dropboxapi.com/2/files/create_folder")
                .header("Authorization", "Bearer $accessToken")
                .post(body)
                .addHeader("Dropbox-Api-Path-Root", "{\".tag\": \"root\", \"root\": \"" + restClient.rootNameSpaceId() + "\"}")
                .build()
        ).enqueue(CreateFolderCallback(listener, accessToken))
    }
}
