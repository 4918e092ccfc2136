/*
 * Turns a directory listing into a file-info answer. An empty result means the file does not
 * exist; otherwise the first entry's length is reported as its size. Listing failures are logged
 * and wrapped in an Exception.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.apache.log4j.Logger

internal class SmugMugRESTClientFileInfoListener(private val listener: AbstractPhotoSyncTransferClient.FileInfoListener) : SmugMugRESTClient.LoadDirectoryListener {
    override fun onLoadDirectorySuccess(files: ArrayList<SmugMugFile>) {
        if (files.size == 0) {
            listener.onFileInfo(false, 0)
            return
        }
        listener.onFileInfo(true, files[0].length)
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        LOGGER.error(PhotoSyncApp.logInfo + statusText)
        listener.onFileInfoFailure(Exception(statusText))
    }

    companion object {
        private val LOGGER = Logger.getLogger(SmugMugRESTClient.TAG)
    }
}
