/*
 * Wraps a list of Bucket entries that defaults to empty instead of null.
 */
package com.elsavo.photosync.services.s3

data class Buckets(
    var buckets: List<Bucket> = ArrayList()
)
