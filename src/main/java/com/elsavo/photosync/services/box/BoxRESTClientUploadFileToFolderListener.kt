/*
 * Runs once the target Box folder exists and decides how to handle a file of the same name before
 * uploading. It shows a duplicate-check hint. Then, depending on the overwrite preference in the
 * service configuration, it either looks the file up with findFile or asks for a safe name. Each
 * path gets a listener that carries the upload forward. A folder creation failure goes straight to
 * the upload listener.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.Date

class BoxRESTClientUploadFileToFolderListener(
    private val sendListener: SendListener?,
    private val client: BoxRESTClient,
    private val mediaFile: MediaFile,
    private val fileName: String,
    private val creationDate: Date?,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : BoxRESTClient.CreateFolderListener {

    override fun onCreateFolderSuccess(folderId: String) {
        if (sendListener != null) {
            val text = PhotoSyncApp.getAppContext().resources.getString(R.string.check_for_duplicates)
            sendListener.onShowAdditionalInformation(text)
        }

        // we arrived in the proper folder, now upload the file
        // first check for duplicates
        val config = client.serviceConfiguration
        // Without a service configuration neither lookup starts and no listener is called, so the
        // upload stops silently.
        if (config != null) {
            // The local size is used only by the rename-mode check.
            val fileSize = mediaFile.calculateLength()
            if (PhotoSyncPrefs.getFileOverwrite(config)) {
                // Overwrite mode: check if file exists instead of just renaming
                client.findFile(fileName, folderId, BoxRESTClientFindFileListener(client, mediaFile, fileName, folderId, creationDate, listener, changeListener, sendListener))
            } else {
                // Rename mode: get safe filename
                client.getSafeFilenameIfFileWithDifferentSizeAndNameExists(config, folderId, fileName, fileSize, 1, BoxRESTClientCheckDuplicatesListener(sendListener, listener, client, mediaFile, folderId, creationDate, changeListener))
            }
        }
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        if (listener != null) {
            listener.onFileUploadFailure(mediaFile, statusCode, statusText)
        }
    }
}
