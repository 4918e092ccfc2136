package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.s3.S3RESTClient

/**
 * This class is a listener for notification when the list folder request has terminated
 */
class BackblazeFileExistsFolderListener(val listener: S3RESTClient.IFileExistsListener?, val filename:String, val filesize:Long) : BackblazeRESTClient.IB2ListFolderListener {
    override fun onListFolderFailure(e: Exception) {
        if (listener != null) {
            listener?.onFileExistsFailure(e)
        }
    }

    override fun onListFolderSuccess(folders: List<BackblazeFile>, files: List<BackblazeFile>) {
        var exists = false
        var sameSize = false
        // Exists when the listing holds a file with this exact name; other files
        // sharing the prefix are ignored.
        val match = files.firstOrNull { it.filename == filename }
        if (match != null) {
            exists = true
            // A size match is reported only for a file that exists.
            if (match.filesize == filesize) {
                sameSize = true
            }
        }
        if (listener != null) {
            listener?.onFileExists(exists, sameSize)
        }
    }
}
