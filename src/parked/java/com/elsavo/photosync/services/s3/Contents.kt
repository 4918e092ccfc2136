package com.elsavo.photosync.services.s3

/**
 * LastModified stays the raw string, and any field missing from the listing stays null.
 */
data class Contents(
    var ETag: String? = null,
    var Key: String? = null,
    var LastModified: String? = null,
    var Owner: Owner? = null,
    var Size: Int? = null,
    var StorageClass: String? = null
)
