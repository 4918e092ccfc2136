/*
 * Bridges a request for an upload-part URL to the upload of that part. When the client returns a
 * part URL and token, the same chunk state (target B2File, part index, running checksum list,
 * local file, name, size, paths, creation date and both listeners) goes unchanged to
 * client.b2_upload_part. This class keeps no state beyond what it was constructed with.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import java.io.File
import java.util.Date

/**
 * Listener class for upload request using Chunked upload.
 */
class ChunkedUploadPartUrlListener(
    private var listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private var mediaFile: MediaFile,
    private var client: BackblazeRESTClient,
    private var b2file: B2File,
    private var partIndex: Int,
    private var checksums: ArrayList<String>,
    private var f: File,
    private var fn: String,
    private var filesize: Long,
    private var localpath: String,
    private var folder: String,
    private var creationDate: Date,
    private var changeListener: ProgressRequestEntity.UploadListener?
) : BackblazeRESTClient.IB2GetUploadPartUrlListener {
    /**
     * Failure callback for chunked upload.
     *
     * @param e Exception on failure
     */
    override fun onUploadPartUrlFailure(e: Exception) {
        // Any failure to get a part URL is reported to the upload listener as status 400 with the
        // exception's localized message, whatever the cause.
        listener?.onFileUploadFailure(mediaFile, 400, e.localizedMessage)
    }

    /**
     * Success callback for chunked upload.
     *
     * @param file Upload part response from server.
     */
    override fun onUploadPartUrlSuccess(file: B2GetUploadPartUrlResponse) {
        val urlstring = file.uploadUrl
        val authorizationToken = file.authorizationToken
        // Both uploadUrl and authorizationToken are force-unwrapped, so a response missing either
        // throws NullPointerException in this callback rather than reaching the failure listener.
        client.b2_upload_part(
            b2file,
            partIndex,
            checksums,
            urlstring!!,
            authorizationToken!!,
            mediaFile,
            f,
            fn,
            filesize,
            localpath,
            folder,
            creationDate,
            listener,
            changeListener
        )
    }
}
