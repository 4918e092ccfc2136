package com.elsavo.photosync.services.s3

/**
 * Every field defaults to null, so the class has a no-argument constructor and any element missing
 * from the response stays null.
 */
data class CompleteMultipartUploadResult(
    var Location: String? = null,
    var Bucket: String? = null,
    var Key: String? = null,
    var ETag: String? = null,
    var ChecksumCRC32: String? = null,
    var ChecksumCRC32C: String? = null,
    var ChecksumSHA1: String? = null,
    var ChecksumSHA256: String? = null,
)
