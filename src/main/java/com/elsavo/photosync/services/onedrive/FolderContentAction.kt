/*
 * Loads one page of a OneDrive folder listing once the client supplies an access token, and
 * follows paging links until the listing ends. execute() builds the URL and sends an authenticated
 * GET through OkHttp. The response callback turns each item of the JSON "value" array into a
 * OneDriveFile and appends kept items to the caller's files list. If an "@odata.nextLink" is
 * present, it calls client.getFolderContent again with that same list and listener, so pages pile
 * up in one list. The success callback fires only after a page arrives without a next link.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class FolderContentAction(
    private val listener: OneDriveRESTClient.FolderContentListener?,
    private val client: OneDriveRESTClient,
    private val urldata: String,
    private val params: HashMap<String, String>,
    private val foldersOnly: Boolean,
    private val files: ArrayList<RemoteFile>
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        // A token failure is reported without sending a request.
        if (ex != null && listener != null) {
            listener.onFolderContentFailure(-1, "Cannot refresh access token")
            return
        }

        val okHttpClient = client.newClient()
        var preparedurl = urldata

        // Absolute URLs, such as a next-page link, are used as they are and params are not
        // applied. A relative path like "items/x/children" becomes baseUrl plus that path, with
        // each param added as a query parameter.
        if (!preparedurl.startsWith("http")) {
            // Relative paths are resolved against the base URL
            val urlBuilder = client.baseUrl.addPathSegments(preparedurl)
            for (key in params.keys) {
                urlBuilder.addQueryParameter(key, params[key])
            }
            preparedurl = urlBuilder.build().toString()
        }

        val request = Request.Builder()
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
            .url(preparedurl)
            .get().build()

        // enqueue is asynchronous, so both callbacks run on an OkHttp thread after execute() has
        // returned.
        okHttpClient.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                Logger.getLogger(OneDriveRESTClient.TAG).error("${PhotoSyncApp.getLogInfo()}${PhotoSyncApp.getExceptionMessage(e, "Cannot get folder contents")}")
                listener?.onFolderContentFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // An unsuccessful response is closed without reading its body, and its HTTP
                    // code and message go to the listener.
                    if (!response.isSuccessful) {
                        response.close()
                        listener?.onFolderContentFailure(response.code, response.message)
                        return
                    } else {
                        val body = response.body!!
                        val responseData = body.string()

                        val jsonObject = JSONObject(responseData)
                        // A response without a "value" array adds nothing to the list but still
                        // goes on to the paging check.
                        if (jsonObject.optJSONArray("value") != null) {
                            val jsonFiles = jsonObject.optJSONArray("value")
                            val jsonFilesLength = jsonFiles.length()
                            for (i in 0 until jsonFilesLength) {
                                val jsonFileObject = jsonFiles.optJSONObject(i)
                                val file = OneDriveFile(jsonFileObject)

                                // Keep only folders if requested; hidden items are skipped
                                if ((foldersOnly && file.isDirectory || !foldersOnly) && !file.isHidden()) {
                                    files.add(file)
                                }

                            }
                        }

                        // An empty or missing nextLink means this is the last page.
                        val nextlinkResult = jsonObject.optString("@odata.nextLink", "")
                        val nextlink = if (nextlinkResult.isNotEmpty()) jsonObject.optString("@odata.nextLink") else null

                        nextlink?.let {
                            // Follow the next page link
                            client.getFolderContent(nextlink, HashMap(), foldersOnly, files, listener)
                            return
                        }

                        listener?.onFolderContentSuccess()
                    }
                } catch (e: JSONException) {
                    // Only JSON parse errors are caught here, and they are reported with the HTTP
                    // status of a response that had succeeded.
                    listener?.onFolderContentFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
                }
            }
        })
    }
}
