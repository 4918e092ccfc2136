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
        // Exists only when the listing holds exactly one file with this exact name; several
        // matches for the prefix count as not existing.
        if (files.size == 1 && files.first().filename == filename) {
            exists = true
            // A size match is reported only for a file that exists.
            if (files.first().filesize == filesize) {
                sameSize = true
            }
        }
        if (listener != null) {
            listener?.onFileExists(exists, sameSize)
        }
    }
}
