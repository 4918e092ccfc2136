/*
 * Passes a HEAD-object result on as file info, giving whether the object was found and its size
 * and dropping the ETag; failures are forwarded unchanged.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

internal class FileInfoHeadListener(
    private val listener: AbstractPhotoSyncTransferClient.FileInfoListener
) : S3RESTClient.IHeadObjectListener {

    override fun onHeadObjectSuccess(found: Boolean, fs: Long, etag: String) {
        listener.onFileInfo(found, fs)
    }

    override fun onHeadObjectFailure(e: Exception) {
        listener.onFileInfoFailure(e)
    }

}
