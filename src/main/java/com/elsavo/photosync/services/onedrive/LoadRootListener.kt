package com.elsavo.photosync.services.onedrive

import java.util.ArrayList

class LoadRootListener(private val files: ArrayList<OneDriveFile>, private val listener: OneDriveRESTClient.LoadDirectoryListener?) : OneDriveRESTClient.LoadDirectoryListener {

    /**
     * The loaded entries are appended after those already in files, so the result lists the
     * earlier entries first.
     */
    override fun onLoadDirectorySuccess(sites: ArrayList<OneDriveFile>) {
        files.addAll(sites)
        listener?.onLoadDirectorySuccess(files)
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // Loading failed: still report the entries collected so far as a success
        listener?.onLoadDirectorySuccess(files)
    }
}
