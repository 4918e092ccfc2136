package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/**
 * Listener for when the list of files within a directory was loaded from Zenfolio for a
 * given filename to find this file (if at all exists)
 *
 */
class ZenfolioFindFileListener(
    private val filename: String,
    private val client: ZenfolioRESTClient,
    private val listener: AbstractPhotoSyncTransferClient.FindFileListener
) : ZenfolioRESTClient.LoadDirectoryListener {

    /**
     * Filenames are compared ignoring case, and the first match wins.
     */
    override fun onLoadDirectorySuccess(files: ArrayList<ZenfolioFile>) {
        var fileFound: ZenfolioFile? = null
        val file = files.find { it.filename.equals(filename, ignoreCase = true) }
        if (file != null) {
            fileFound = file
            // The match is stored on the client before the listener is notified, so the listener
            // can read client.foundFile.
            client.foundFile = fileFound
            listener.onFindFileSuccess(fileFound)
        } else {
            // A missing file is reported as a success with null, not as a failure.
            listener.onFindFileSuccess(null)
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        listener.onFindFileFailure(statusCode, statusText)
    }
}
