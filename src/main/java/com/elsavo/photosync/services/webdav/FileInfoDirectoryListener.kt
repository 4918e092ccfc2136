/*
 * Turns a directory listing into size information for one name. The first entry whose name matches
 * case-insensitively, file or folder alike, is reported with its length, and no match is reported
 * as absent with size 0.
 */
package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import kotlin.collections.ArrayList

class FileInfoDirectoryListener(
    private val fileName: String,
    private val listener: AbstractPhotoSyncTransferClient.FileInfoListener
) : WebDAVRESTClient.LoadDirectoryListener {
    override fun onLoadDirectorySuccess(files: ArrayList<WebDAVFile>) {
        val webDAVFile = files.firstOrNull { file: WebDAVFile ->
            file.filename.equals(
                fileName,
                ignoreCase = true
            )
        }
        if (webDAVFile != null) {
            listener.onFileInfo(true, webDAVFile.length)
        } else {
            listener.onFileInfo(false, 0)
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, response: String?) {
        // Only the response text is kept, and the status code is dropped.
        listener.onFileInfoFailure(Exception(response))
    }

}
