/*
 * Drives the rest of a multipart upload once the service answers the request to start it, using
 * the shared client for every step. On success it records the upload id on the client and uploads
 * the file in chunks starting at part 1. When the chunk upload succeeds, it completes the upload
 * with the returned ETag map. A failure at any of the three stages reaches the optional upload
 * listener with status 400 and the exception message, or a fallback message for that stage.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.s3.CompleteMultipartUploadResult
import com.elsavo.photosync.services.s3.InitiateMultipartUploadResult
import java.util.Date

internal class UploadFileWithNameToFolderListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val client: WasabiRESTClient,
    private val fileName: String,
    private val localPath: String,
    private val folder: String,
    private val creationDate: Date?,
    private val fileLen: Long,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : WasabiRESTClient.IInitiateMultipartUploadListener {
    override fun onInitiateMultipartUploadFailure(e: Exception) {
        listener?.onFileUploadFailure(
            mediaFile, 400, e.localizedMessage ?: "Couldn't initiate multipart upload"
        )
    }

    override fun onInitiateMultipartUploadSuccess(result: InitiateMultipartUploadResult) {
        // The id is stored on the client and also passed to both later calls, and a null id
        // becomes an empty string in each place.
        client.chunkedUploadId = result.uploadId ?: ""
        // Starts empty and is handed to the chunk upload, which reports a map back when it
        // succeeds.
        val etags = HashMap<Int, String?>()
        client.chunkedUpload(mediaFile, fileName, localPath, folder, creationDate, fileLen, result.uploadId ?: "", 1, client.uploadChunkSize, etags,
            object : WasabiRESTClient.IChunkedUploadListener {
                override fun onChunkedUploadFailure(e: Exception) {
                    listener?.onFileUploadFailure(
                        mediaFile, 400, e.localizedMessage ?: "Error uploading file part"
                    )
                }

                // This parameter shadows the outer map, so completion uses whatever map the chunk
                // upload delivers.
                override fun onChunkedUploadSuccess(etags: HashMap<Int, String?>) {
                    client.finishLargeFileUpload(mediaFile, fileName, localPath, folder, result.uploadId ?: "", etags,
                        object : WasabiRESTClient.ICompleteMultipartUploadListener {
                            override fun onCompleteMultipartUploadFailure(e: Exception) {
                                listener?.onFileUploadFailure(
                                    mediaFile, 400, e.localizedMessage ?: "Error finishing partial upload"
                                )
                            }

                            // Success is reported with the file name and a fixed 200 "OK", not
                            // with the media file used on failures.
                            override fun onCompleteMultipartUploadSuccess(result: CompleteMultipartUploadResult) {
                                listener?.onFileUploadSuccess(fileName, 200, "OK")
                            }
                        })
                }
            }, changeListener)
    }
}
