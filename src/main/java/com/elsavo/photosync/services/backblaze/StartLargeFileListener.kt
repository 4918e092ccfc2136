/*
 * Continues a large-file upload once the start-large-file step succeeds. It resolves the media
 * file to a local File, then starts the client's chunked upload with the literal 1, a new empty
 * list and every detail captured at construction, passed through unchanged. Both a missing local
 * file and a start failure are reported to the upload listener with status 400.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2StartLargeFileListener
import java.util.Date

class StartLargeFileListener(
    private val uploadListener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val b2RestClient: BackblazeRESTClient,
    private val fn: String,
    private val localpath: String,
    private val directory: String,
    private val dateTime: Date,
    private val filesize: Long,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : IB2StartLargeFileListener {
    override fun onStartLargeFileSuccess(b2file: B2File) {
        val targetfile = mediaFile.getAsFile()
        // If the media file has no local File, nothing is uploaded and the failure is reported.
        if (targetfile == null) {
            uploadListener?.onFileUploadFailure(mediaFile, 400, "Local file not available")
            return
        }
        targetfile?.let {
            // The client's busycounter is reset to 0 before the chunked upload starts, matching
            // the reset UploadFileToFolderBucketListener does before a direct upload.
            b2RestClient.busycounter = 0
            b2RestClient.chunkedUpload(
                b2file,
                1,
                ArrayList(),
                mediaFile,
                targetfile,
                fn,
                localpath,
                directory,
                dateTime,
                filesize,
                uploadListener,
                changeListener
            )
        }
    }

    override fun onStartLargeFileFailure(e: Exception) {
        // The exception's localized message becomes the failure text, and 400 is reported whatever
        // the cause.
        uploadListener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage)
    }
}
