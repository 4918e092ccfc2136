/*
 * Once the bucket ID for a name is known, starts a direct upload of the media file into that
 * bucket. It passes along the file name, size, paths, date and both listeners exactly as captured
 * at construction.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient.IB2BucketIDForNameListener
import java.util.Date

class UploadFileToFolderBucketListener(
    private val b2RestClient: BackblazeRESTClient,
    private val mediaFile: MediaFile,
    private val fn: String,
    private val filesize: Long,
    private val localpath: String,
    private val directory: String,
    private val dateTime: Date,
    private val uploadListener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : IB2BucketIDForNameListener {
    override fun onBucketIDResult(bucketID: String) {
        // busycounter on the shared client is reset to 0 before the upload is issued, the same
        // reset StartLargeFileListener performs before a chunked upload.
        b2RestClient.busycounter = 0
        b2RestClient.directUpload(
            bucketID, mediaFile, fn, filesize, localpath, directory, dateTime, uploadListener,
            changeListener
        )
    }
}
