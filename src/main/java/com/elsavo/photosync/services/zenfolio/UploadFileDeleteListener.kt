package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener
import java.util.Date
import org.json.JSONObject

/**
 * Implementation of the [AbstractPhotoSyncTransferClient.DeleteFileListener] that is called from the upload methods
 * in order to continue uploading after an existing file of same name has been deleted
 * or its deletion failed.
 */
class UploadFileDeleteListener(
    /**
     * Holds reference to the client
     */
    val client: ZenfolioRESTClient,
    /**
     * Holds reference to the mediaFile
     */
    val mediaFile: MediaFile,
    /**
     * Holds reference to the filename
     */
    val filename: String,
    /**
     * Holds reference to the localpath
     */
    val localpath: String,
    /**
     * Holds reference to the urls
     */
    val urls: JSONObject,
    /**
     * Holds reference to the creationdate
     */
    val creationDate: Date,
    /**
     * Holds reference to the caption
     */
    val caption: String?,
    /**
     * Holds reference to the listener
     */
    val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    /**
     * Holds reference to the changelistener
     */
    val changeListener: ProgressRequestEntity.UploadListener?,
    /**
     * Holds reference to the sendlistener
     */
    val sendListener: SendListener?
) : AbstractPhotoSyncTransferClient.DeleteFileListener {
    /**
     * Called after successful deletion of file. Uploads the file.
     *
     * @param statusCode
     * @param statusText
     */
    override fun onFileDeleteSuccess(statusCode: Int, statusText: String) {
        // Once the old file is removed, the upload proceeds with exactly the arguments captured at
        // construction.
        client.uploadFileWithNameToFolder(
            mediaFile,
            filename,
            localpath,
            urls,
            creationDate,
            caption,
            listener,
            changeListener,
            sendListener
        )
    }

    /**
     * Called if deletion of file failed. Uploads the file anyway.
     *
     * @param statusCode
     * @param statusText
     */
    override fun onFileDeleteFailure(statusCode: Int, statusText: String) {
        // Behaves the same as the success path: the upload still proceeds even though the existing
        // file may remain on the server, and the delete status is discarded.
        client.uploadFileWithNameToFolder(
            mediaFile,
            filename,
            localpath,
            urls,
            creationDate,
            caption,
            listener,
            changeListener,
            sendListener
        )
    }

}
