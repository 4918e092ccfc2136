package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2GetUploadUrlListener
import java.util.Date

/**
 * Listener class for upload request using Direct upload.
 */
class DirectUploadUrlListener(
    private var listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private var mediaFile: MediaFile,
    private var client: BackblazeRESTClient,
    private var bucketID: String,
    private var fn: String,
    private var fileLen: Long,
    private var localpath: String,
    private var prefix: String,
    private var creationDate: Date,
    private var changeListener: ProgressRequestEntity.UploadListener?
) : IB2GetUploadUrlListener {
    /**
     * Failure callback for direct upload.
     *
     * @param e Exception for failure
     */
    override fun onGetUploadUrlFailure(e: Exception) {
        // Every failure to get an upload URL is reported as status 400 with the exception message,
        // whatever the real cause.
        listener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage)
    }

    /**
     * Success callback for direct upload.
     *
     * @param uploadUrl URL to use for upload request.
     * @param authorizationToken Auth token for upload.
     */
    override fun onGetUploadUrlSuccess(
        uploadUrl: String,
        authorizationToken: String
    ) {
        // Uploads the whole file in one request using the URL and token just obtained. bucketID,
        // prefix and the other values come from the constructor unchanged.
        client.b2_upload_file(
            bucketID!!,
            uploadUrl!!,
            authorizationToken!!,
            mediaFile,
            fn!!,
            fileLen,
            localpath,
            prefix,
            creationDate,
            listener,
            changeListener
        )
    }
}
