/*
 * Searches a directory listing for one file name, ignoring case, and reports the first match. If
 * no entry matches, it reports success with null, so a file that is not found is kept apart from a
 * listing failure.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

internal class SmugMugRESTClientFindFileListener(private val listener: AbstractPhotoSyncTransferClient.FindFileListener, private val fileName: String) : SmugMugRESTClient.LoadDirectoryListener {

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        listener.onFindFileFailure(statusCode, statusText)
    }

    override fun onLoadDirectorySuccess(files: ArrayList<SmugMugFile>) {
        for (file in files) {
            if (file.filename.equals(this.fileName, true)) {
                listener.onFindFileSuccess(file)
                return
            }
        }
        listener.onFindFileSuccess(null)
    }
}
