/*
 * Holds bucket, key and upload ID from starting a multipart upload.
 */
package com.elsavo.photosync.services.s3

data class InitiateMultipartUploadResult(
    var bucket: String? = null,
    var key: String? = null,
    var uploadId: String? = null
)
