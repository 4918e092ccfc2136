/*
 * Ends the folder creation step that follows a file upload. On success the new folder id becomes
 * the stored target folder and the configuration is saved. Either way the listener hears that the
 * upload succeeded with code 0.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

internal class UploadCreateFolderListener(
    private val client: FlickrRESTClient,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val uploadFilename: String
) : FlickrRESTClient.CreateFolderListener {
    override fun onCreateFolderSuccess(folderId: String) {
        client.serviceConfiguration?.targetFolder = folderId
        client.serviceConfiguration?.save()
        listener?.onFileUploadSuccess(uploadFilename, 0, "success")
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        // the file itself is already uploaded, so the upload is still reported as successful
        listener?.onFileUploadSuccess(uploadFilename, 0, "success")
    }
}
