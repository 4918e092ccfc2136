/*
 * The large-file counterpart of UploadFileToFolderBucketListener. Once the bucket ID is known, it
 * starts a large file instead of uploading directly, and hands every upload detail to a
 * StartLargeFileListener, which runs the chunked upload if the start succeeds.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2BucketIDForNameListener
import java.util.Date

class UploadFileToFolderLargeFileBucketListener(
    private val b2RestClient: BackblazeRESTClient,
    private val directory: String,
    private val fn: String,
    private val mediaFile: MediaFile,
    private val uploadListener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val localpath: String,
    private val dateTime: Date,
    private val filesize: Long,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : IB2BucketIDForNameListener {
    override fun onBucketIDResult(bucketID: String) {
        // The remote name is directory joined with fn through stringByAddingPathComponent, and
        // busycounter is left alone here because StartLargeFileListener resets it before the
        // chunked upload.
        b2RestClient.b2_start_large_file(
            bucketID,
            directory.stringByAddingPathComponent(fn),
            mediaFile.mimetype,
            StartLargeFileListener(
                uploadListener, mediaFile, b2RestClient, fn, localpath, directory,
                dateTime, filesize, changeListener
            )
        )
    }
}
