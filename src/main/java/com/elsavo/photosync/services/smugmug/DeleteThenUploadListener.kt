/*
 * Re-uploads a media file after an attempt to delete its remote copy, whatever the delete's
 * outcome. Both callbacks pass every captured argument unchanged to the client's
 * uploadFileWithNameToFolder, so the upload, progress and send listeners given here receive the
 * final result.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener

import java.util.ArrayList
import java.util.Date

class DeleteThenUploadListener(
    private val client: SmugMugRESTClient,
    private val mediaFile: MediaFile,
    private val fn: String,
    private val localpath: String,
    private val folders: ArrayList<String>,
    private val creationDate: Date,
    private val caption: String?,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val sendListener: SendListener?
) : AbstractPhotoSyncTransferClient.DeleteFileListener {

    override fun onFileDeleteSuccess(statusCode: Int, statusText: String) {
        client.uploadFileWithNameToFolder(mediaFile, fn, localpath, folders, creationDate, caption, listener, changeListener, sendListener)
    }

    /**
     * A failed delete still leads to the same upload as a successful one, and the delete's status
     * code and text are dropped.
     */
    override fun onFileDeleteFailure(statusCode: Int, statusText: String) {
        client.uploadFileWithNameToFolder(mediaFile, fn, localpath, folders, creationDate, caption, listener, changeListener, sendListener)
    }
}
