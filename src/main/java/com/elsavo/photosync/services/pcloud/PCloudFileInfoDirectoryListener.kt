/*
 * Looks up a name case-insensitively in a directory listing, taking the first match, and reports
 * whether it exists and its length. A listing failure becomes an Exception carrying only the
 * status text.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class PCloudFileInfoDirectoryListener(private val fileName: String, private val listener: AbstractPhotoSyncTransferClient.FileInfoListener) : PCloudRESTClient.LoadDirectoryListener {
    override fun onLoadDirectorySuccess(files: List<PCloudFile>) {
        val find = files.firstOrNull { it.filename.equals(fileName, true) }
        find?.let {
            listener.onFileInfo(true, it.length)
        } ?: listener.onFileInfo(false, 0)
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        listener.onFileInfoFailure(Exception(statusText))
    }
}
