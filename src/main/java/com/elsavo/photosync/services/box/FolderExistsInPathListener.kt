/*
 * Checks a directory listing for an entry named exactly folder and reports its full path through
 * onFoundFolder, or calls onNotFoundFolder if none matches.
 */
package com.elsavo.photosync.services.box

internal class FolderExistsInPathListener(private val folder: String, private val listener: BoxRESTClient.FolderExistsListener?)
    : BoxRESTClient.LoadDirectoryListener {

    override fun onLoadDirectorySuccess(files: ArrayList<BoxFile>) {
        for (file in files) {
            // Any entry with that name counts, whether or not it is a directory.
            if (file.filename == folder) {
                if (listener != null) {
                    listener.onFoundFolder(file.fullpath)
                    return
                }
            }
        }

        listener?.onNotFoundFolder()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // Listing failures are forwarded unchanged.
        listener?.onFolderExistsFailure(statusCode, statusText)
    }
}
