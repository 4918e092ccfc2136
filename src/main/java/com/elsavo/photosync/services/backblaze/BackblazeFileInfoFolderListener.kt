package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/**
 * This class is a listener for notification when the list folder request has terminated
 */
class BackblazeFileInfoFolderListener(val listener: AbstractPhotoSyncTransferClient.FileInfoListener?, val fileName:String) : BackblazeRESTClient.IB2ListFolderListener {
    override fun onListFolderFailure(e: Exception) {
        if (listener != null) {
            listener?.onFileInfoFailure(e)
        }
    }

    override fun onListFolderSuccess(folders: List<BackblazeFile>, files: List<BackblazeFile>) {
        var exists = false
        var size:Long = 0
        // Exact-name match among the results; the size stays 0 when the file is not found.
        val match = files.firstOrNull { it.filename == fileName }
        if (match != null) {
            exists = true
            size = match.filesize
        }
        if (listener != null) {
            listener?.onFileInfo(exists, size)
        }
    }
}
