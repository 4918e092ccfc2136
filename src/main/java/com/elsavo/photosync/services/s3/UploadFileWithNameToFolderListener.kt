/*
 * Continues an S3 multipart upload once initiation answers. On success it stores the upload id on
 * the client and uploads the file in chunks, starting at part 1 with the client's chunk size. It
 * then completes the upload with the collected ETags through ChunkedUploadCompleteListener. A
 * failure at initiation or during chunking is reported to the upload listener with code 400.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import java.util.Date

class UploadFileWithNameToFolderListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val client: S3RESTClient,
    private val fn: String,
    private val localpath: String,
    private val folder: String,
    private val creationDate: Date,
    private val fileLen: Long,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : S3RESTClient.IInitiateMultipartUploadListener {
    override fun onInitiateMultipartUploadFailure(e: Exception) {
        listener?.onFileUploadFailure(
            mediaFile,
            400,
            e.localizedMessage ?: "Couldn't initiate multipart upload"
        )
    }

    override fun onInitiateMultipartUploadSuccess(result: InitiateMultipartUploadResult) {
        // The id is kept on the client as well as passed on; a missing id becomes an empty string.
        client.chunkedUploadId = result.uploadId ?: ""
        // Starts empty, for chunkedUpload to fill with part number to ETag.
        val eTags: HashMap<Int, String> = HashMap<Int, String>()

        client.chunkedUpload(
            mediaFile,
            fn,
            localpath,
            folder,
            creationDate,
            fileLen,
            result.uploadId ?: "",
            1,
            client.uploadChunkSize,
            eTags,
            object : S3RESTClient.IChunkedUploadListener {
                // Completion uses the map handed back by the chunk upload, not the local one.
                override fun onChunkedUploadSuccess(etags: HashMap<Int, String>) {
                    client.finishLargeFileUpload(
                        mediaFile,
                        fn,
                        localpath,
                        folder,
                        result.uploadId ?: "",
                        etags, ChunkedUploadCompleteListener(listener, mediaFile, fn)
                    )
                }

                override fun onChunkedUploadFailure(e: Exception) {
                    // With a null listener, a chunk failure goes unreported.
                    listener?.onFileUploadFailure(
                        mediaFile, 400,
                        e.localizedMessage ?: "Error uploading file part"
                    )
                }
            },
            changeListener
        )
    }
}
