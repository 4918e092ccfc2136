/*
 * Describes one listed object; every field defaults to null when absent.
 */
package com.elsavo.photosync.services.s3

data class Contents(
    var eTag: String? = null,
    var key: String? = null,
    var lastModified: String? = null,
    var owner: Owner? = null,
    var size: Long? = null,
    var storageClass: String? = null
)
