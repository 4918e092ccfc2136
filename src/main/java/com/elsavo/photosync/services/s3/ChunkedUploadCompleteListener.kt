/*
 * Adapts the result of completing a multipart upload into the per-file upload listener, so callers
 * see one success or failure for the media file.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class ChunkedUploadCompleteListener(private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?, private val mediaFile: MediaFile, private val fileName: String) :
    S3RESTClient.ICompleteMultipartUploadListener {
    override fun onCompleteMultipartUploadFailure(e: Exception) {
        // Failure is reported with status 400, using the exception's localized message when
        // present.
        listener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage ?: "Error finishing partial upload")
    }

    override fun onCompleteMultipartUploadSuccess(result: CompleteMultipartUploadResult) {
        listener?.onFileUploadSuccess(fileName, 200, "OK")
    }
}
