package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/**
 * Listener for when the list of files within a directory was loaded from Zenfolio, specifically
 * to find information about a specific file (e.g. length or if it exists).
 *
 */
class ZenfolioFileInfoListener(
    private val filename: String,
    private val listener: AbstractPhotoSyncTransferClient.FileInfoListener
) : ZenfolioRESTClient.LoadDirectoryListener {

    /**
     * Filenames are compared ignoring case, and the first match wins.
     */
    override fun onLoadDirectorySuccess(files: ArrayList<ZenfolioFile>) {
        var fileFound = false
        var length = 0L

        val file = files.find { it.filename.equals(filename, ignoreCase = true) }
        if (file != null) {
            fileFound = true
            length = file.length
        }

        if (fileFound) {
            listener.onFileInfo(true, length)
        } else {
            // A missing file is reported as not found with length 0, not as a failure.
            listener.onFileInfo(false, 0L)
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        listener.onFileInfoFailure(Exception(statusText))
    }
}
