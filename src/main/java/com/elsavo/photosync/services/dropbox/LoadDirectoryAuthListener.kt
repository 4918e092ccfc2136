/*
 * Starts a non-recursive Dropbox folder listing once an access token is available. The token
 * callback builds a JSON request body from the folder described by localpath and posts it
 * asynchronously. The response goes to LoadDirectoryCallback along with the same files list and
 * listener, so entries collect in the caller's list. On an authorization error no request is made
 * and the listener receives a failure.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * files is passed on as is, so pages of results land in the caller's list; listener may be null,
 * and then outcomes are only logged.
 */
class LoadDirectoryAuthListener(private val localpath: JSONObject, private val dropboxClient: DropboxRESTClient,
                                private val listener: DropboxRESTClient.LoadDirectoryListener?,
                                private val files: ArrayList<RemoteFile>
)
    : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex == null)
        {
            val file = DropboxFile(localpath)
            val client = dropboxClient.newClient()

            val loadDir = JSONObject()
            try
            {
                // "/" and "root" both mean the top of the namespace and are sent as an empty path.
                // Any other path goes through fixPath, so "/" becomes "" but "/Photos" is passed
                // through fixPath(…, true).
                if ((file.fullpath != "/") && (file.fullpath != "root"))
                    loadDir.put("path", dropboxClient.fixPath(file.fullpath, true))
                else
                    loadDir.put("path", "")
                loadDir.put("recursive", false)
                // Caps the number of entries in one response; a longer listing is continued
                // through the cursor and has_more.
                loadDir.put("limit", 2000)
                loadDir.put("include_media_info", false)
                loadDir.put("include_deleted", false)
                loadDir.put("include_has_explicit_shared_members", false)
            }
            catch (localException : JSONException)
            {
                // A failed put is only logged, and the request is still sent with whatever fields
                // were already set.
                Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(localException, "Error creating JSON object for loadDirectory: "))
            }
            val request: Request = Request.Builder()
                .url("https://api.dropboxapi.com/2/files/list_folder")
                .header("Authorization", "Bearer " + accessToken)
                .post(loadDir.toString().toRequestBody("application/json".toMediaType()))
                .addHeader("Dropbox-Api-Path-Root", "{\".tag\": \"root\", \"root\": \"" + dropboxClient.rootNameSpaceId() + "\"}")
                .build()
            // enqueue returns at once; the result arrives later on OkHttp's callback thread.
            client.newCall(request).enqueue(LoadDirectoryCallback(listener, dropboxClient, file, accessToken, files))
        }
        else
        {
            // Authorization failed, check ex for more details
            Logger.getLogger(DropboxRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.getLogInfo()))
            // -1 marks a failure that has no HTTP status.
            listener?.onLoadDirectoryFailure(-1, "unauthorized")
        }
    }
}
