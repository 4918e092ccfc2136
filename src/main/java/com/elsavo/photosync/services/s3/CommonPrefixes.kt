/*
 * Holds one nullable prefix string for S3 list results.
 */
package com.elsavo.photosync.services.s3

data class CommonPrefixes(
    var prefix: String? = null
)
