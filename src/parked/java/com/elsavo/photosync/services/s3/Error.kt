package com.elsavo.photosync.services.s3

/**
 * Every field defaults to null, so any element missing from an error response stays null.
 */
data class Error(
    var Code: String? = null,
    var Message: String? = null,
    var BucketName: String? = null,
    var RequestId: String? = null,
    var HostId: String? = null
)
