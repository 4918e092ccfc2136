/*
 * Finishes a create-folder step that begins with an existence check. An existing folder's id is
 * reported as a success with exists=true. Otherwise a createfolder request is sent to the client's
 * API host, and CreateFolderResponseCallback handles its reply. The parent folder comes from the
 * JSON-encoded ComplexPath in localpath.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.services.ComplexPath

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal class FileExistsCreateFolderListener(private val listener: PCloudRESTClient.CreateFolderListener?, private val localpath: String, private val client: PCloudRESTClient, private val folderName: String): PCloudRESTClient.FileExistsListener {
    override fun onFileExistsFailure(statusCode: Int, statusText: String) {
        listener?.onCreateFolderFailure(statusCode, statusText)
        return
    }

    override fun onFileExists(exists: Boolean, identical: Boolean, file: PCloudFile?) {
        // An existing entry whose data has no folder id also takes the create branch below.
        val folderid = if (exists) file?.jsonData?.folderid?.toLong() else null
        if (folderid != null) {
            listener?.onCreateFolderSuccess(folderid.toString(), true)
        } else {
            ComplexPath.fromJSON(localpath).let {
                // A non-empty identifier is sent as folderid; otherwise the path is sent, and an
                // empty path becomes the root "/".
                val type = if (it.identifier.isNotEmpty()) "folderid" else "path"
                val folder = if (it.identifier.isNotEmpty()) it.identifier else if (it.path.isEmpty()) "/" else it.path
                val client_ = client.newClient()
                val url = client.apiURL.toHttpUrl()
                val urlBuilder = HttpUrl.Builder()
                    .scheme(url.scheme)
                    .host(url.host)
                    .addPathSegment("createfolder")
                    .addQueryParameter(type, folder)
                    .addQueryParameter("name", folderName)
                val request = Request.Builder()
                    .url(urlBuilder.build().toUrl())
                    .addHeader("Authorization", String.format("Bearer %1\$s", client.accessToken ) )
                    .get()
                    .build()
                val cb = listener
                client_.newCall(request).enqueue(CreateFolderResponseCallback(cb, client))
            }
        }
    }

}
