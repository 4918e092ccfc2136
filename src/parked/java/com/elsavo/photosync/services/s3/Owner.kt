package com.elsavo.photosync.services.s3

/**
 * Mirrors the S3 Owner element; fields stay null when absent.
 */
data class Owner(
    var DisplayName: String? = null,
    var ID: String? = null
)
