/*
 * Answers a file-info request from a directory listing. The first entry whose name equals
 * fileName, ignoring case, gives onFileInfo(true, its length), and no match gives
 * onFileInfo(false, 0).
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/*
* Implementation of the Callback to return getting file info
* */

internal class FileInfoDirectoryListener(private val fileName: String, private val listener: AbstractPhotoSyncTransferClient.FileInfoListener) : BoxRESTClient.LoadDirectoryListener {

    override fun onLoadDirectorySuccess(files: ArrayList<BoxFile>) {
        val file = files.firstOrNull { it.filename.equals(fileName, ignoreCase = true) }
        if (file != null) {
            listener.onFileInfo(true, file.length)
        } else {
            listener.onFileInfo(false, 0)
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // Only statusText survives, because the status code is dropped when the failure is wrapped
        // in an Exception.
        listener.onFileInfoFailure(Exception(statusText))
    }

}
