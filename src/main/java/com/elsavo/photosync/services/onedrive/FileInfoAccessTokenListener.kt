/*
 * Looks up the presence and size of one file in a remote folder after an access token is obtained.
 * execute builds a children query, or reuses a paging URL, and sends it asynchronously.
 * FileInfoCallback parses each page and follows further pages until the name is found or the
 * listing ends.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Request

class FileInfoAccessTokenListener(private val listener: AbstractPhotoSyncTransferClient.FileInfoListener,
                                    private val client: OneDriveRESTClient,
                                    private val path: String,
                                    private val fileName: String) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        // Unlike the file-exists listener, the token exception itself is passed on, and no request
        // is sent.
        if (ex != null) {
            listener.onFileInfoFailure(ex)
            return
        }

        val fixedPath = client.fixLocalPath(path)

        // quick search
        val urlString: String
        if (fixedPath.startsWith("http")) {
            urlString = fixedPath // e.g. nextLink
        } else {
            val urlBuilder = client.baseUrl.addPathSegments(String.format("%1\$s/children", client.getItem(fixedPath)))
            // The expression ${'$'}select yields the literal $select parameter, which trims each
            // child entry to its name, size, id and parent reference; the callback reads the name
            // and size.
            urlBuilder.addQueryParameter("${'$'}select", "name,size,id,parentReference")
            if (fileName.matches(Regex("\\A\\p{ASCII}*\\z")) && !fileName.contains("'")) {
                urlBuilder.addQueryParameter("filter", String.format("name eq '%1\$s'", fileName))
            }
            urlString = urlBuilder.build().toString()
        }

        // build request
        val request = Request.Builder()
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(urlString)
                .get()
                .build()
        val callback = FileInfoCallback(fixedPath, fileName, listener, client)
        client.newClient().newCall(request).enqueue(callback)
    }
}
