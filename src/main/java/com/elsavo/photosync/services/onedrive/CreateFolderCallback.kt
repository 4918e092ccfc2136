/*
 * Handles the asynchronous answer to a folder-creation POST and turns it into a call on the
 * optional CreateFolderListener. A successful response is parsed as JSON and the cache entry for
 * the target directory is cleared. The new item's id and its parent's driveId then go through
 * client.createFileIdJSONString before reaching the listener. Transport errors, HTTP errors and
 * bodies that are not valid JSON all become onCreateFolderFailure.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class CreateFolderCallback(val folder: String, val listener: OneDriveRESTClient.CreateFolderListener?, val data: JSONObject, val targetDir: String, val client: OneDriveRESTClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val message = "Error creating folder $folder: "
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, message))
        if (listener != null) {
            // -1 marks a failure where no HTTP response was received, and the message names the
            // folder.
            listener?.onCreateFolderFailure(-1, message)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                val responseBody: String = response.body!!.string()
                val json = JSONObject(responseBody)
                response.close()
                // Clearing "folders-"+targetDir (for targetDir "/Photos", the key
                // "folders-/Photos") keeps a value cached under that key from being reused once
                // the new folder exists.
                PhotoSyncApp.getCacheManager()?.unset("folders-"+targetDir)
                if (listener != null) {
                    val id: String = json.optString("id","")
                    val parentRefernceJSON = json.optJSONObject("parentReference")
                    val driveId: String = parentRefernceJSON.optString("driveId", "")
                    listener?.onCreateFolderSuccess(client.createFileIdJSONString(id, driveId))
                }
            } catch (e: JSONException) {
                // an unparsable response is reported to the listener as a failure
                listener?.onCreateFolderFailure(response.code, "Error parsing response for folder $folder")
            }
        } else {
            try {
                // toString(2) pretty-prints the request body and can itself throw JSONException,
                // in which case the message is logged without the data.
                Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.logInfo + "Folder creation was not successful: " + response.message + " for data " + data.toString(2))
            }catch (ex: JSONException){
                Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.logInfo + "Folder creation was not successful: " + response.message)
            }

            response.close()
            if (listener != null) {
                listener?.onCreateFolderFailure(response.code, response.message)
            }
        }
    }
}
