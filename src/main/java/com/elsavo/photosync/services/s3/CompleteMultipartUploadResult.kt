/*
 * Holds the fields reported when a multipart upload completes, including the object's location,
 * ETag and optional checksums.
 */
package com.elsavo.photosync.services.s3

data class CompleteMultipartUploadResult(
    var location: String? = null,
    var bucket: String? = null,
    var key: String? = null,
    var eTag: String? = null,
    var checksumCRC32: String? = null,
    var checksumCRC32C: String? = null,
    var checksumSHA1: String? = null,
    var checksumSHA256: String? = null,
)
