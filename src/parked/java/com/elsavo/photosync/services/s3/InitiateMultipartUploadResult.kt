package com.elsavo.photosync.services.s3

/**
 * UploadId stays null when the response leaves it out.
 */
data class InitiateMultipartUploadResult(
    var Bucket: String? = null,
    var Key: String? = null,
    var UploadId: String? = null
)
