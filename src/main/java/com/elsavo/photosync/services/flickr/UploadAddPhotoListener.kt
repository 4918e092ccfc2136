package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/**
 * Both outcomes report the upload as success with status 0, so a failed add never fails the
 * upload.
 */
internal class UploadAddPhotoListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val uploadFilename: String
) : FlickrRESTClient.AddPhotoListener {
    override fun onAddPhotoSuccess() {
        listener?.onFileUploadSuccess(uploadFilename, 0, "success")
    }

    override fun onAddPhotoFailure(statusCode: Int, statusText: String) {
        // the file itself is already uploaded, so the upload is still reported as successful
        listener?.onFileUploadSuccess(uploadFilename, 0, "success")
    }
}
