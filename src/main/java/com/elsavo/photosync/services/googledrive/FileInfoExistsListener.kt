/*
 * Adapts the Drive file-exists callback to the transfer client's file-info listener: a miss
 * reports (false, 0), and a hit reports true with the file's size, or 0 when Drive gives none.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class FileInfoExistsListener(
    private val listener :AbstractPhotoSyncTransferClient.FileInfoListener
) : GoogleDriveRESTClient.FileExistsListener {

    override fun onFileExistsFailure(){
        listener.onFileInfo(false,0L)
    }

    override fun onFileExistsSuccess(file: com.google.api.services.drive.model.File){
        val fileSize = file.size?.toLong() ?: 0L
        listener.onFileInfo(true,fileSize)
    }
}
