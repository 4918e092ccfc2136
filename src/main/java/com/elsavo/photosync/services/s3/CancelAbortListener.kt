/*
 * Abort listener whose success and failure callbacks both do nothing, so the outcome of an abort
 * is dropped.
 */
package com.elsavo.photosync.services.s3

internal class CancelAbortListener : S3RESTClient.IAbortMultipartUploadListener {
    override fun onAbortMultipartUploadSuccess(uploadId: String) {
        // no-op
    }

    override fun onAbortMultipartUploadFailure(e: Exception) {
        // no-op
    }
}
