/*
 * Pairs the buckets listing with its owner; both may be null.
 */
package com.elsavo.photosync.services.s3

data class ListBucketsOutput(
    var buckets: Buckets? = null,
    var owner: Owner? = null
)
