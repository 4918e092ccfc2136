/*
 * Receives the result of client.folderExists and creates the folder only when it is not already
 * there. If the response reports exists, its id goes straight to the listener. Otherwise a JSON
 * body with the cleaned folder name and an empty folder object is POSTed to the children path of
 * the target directory, and CreateFolderCallback delivers the outcome to the same listener.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.extensions.cleanFilename
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class CreateFolderJsonListener(val listener: OneDriveRESTClient.CreateFolderListener?, val client: OneDriveRESTClient, val folder: String, val targetDir: String, val accessToken: String?) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        val exists = response.optBoolean("exists")
        if (exists) {
            if (listener != null) {
                val id: String = response.optString("id")
                // The existing folder's id is passed as returned, whereas CreateFolderCallback
                // passes a value built by client.createFileIdJSONString.
                listener?.onCreateFolderSuccess(id)
            }
        }else {
            val httpClient = client.newClient()

            val data = JSONObject()
            try {
                data.put("name", cleanFilename(folder, client.serviceConfiguration!!))
                data.put("folder", JSONObject())
            } catch (e: JSONException) {
            }

            val jsonString: String = data.toString()
            val body: RequestBody = jsonString.toByteArray().toRequestBody("application/json".toMediaType())



            // The item path from client.getItem(targetDir) gets "/children" appended, and
            // addPathSegments splits on slashes, so for an item path "X" the request goes to the
            // base URL plus X/children.
            val url: HttpUrl.Builder = client.baseUrl.addPathSegments(String.format("%1\$s/children", client.getItem(targetDir)))

            val request: Request = Request.Builder()
                    .header("Authorization", "Bearer $accessToken")
                    .header("User-Agent", PhotoSyncApp.appUserAgentString)
                    .url(url.build().toUrl())
                    .post(body)
                    .build()
            httpClient.newCall(request).enqueue(CreateFolderCallback(folder, listener, data, targetDir, client))
        }
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        if (listener != null) {
            listener?.onCreateFolderFailure(statusCode, statusText)
        }
    }

}
