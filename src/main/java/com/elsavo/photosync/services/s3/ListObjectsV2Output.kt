/*
 * Holds one page of an S3 ListObjectsV2 result. When isTruncated is true, nextContinuationToken is
 * passed as continuationToken to fetch the next page. Both lists start empty and mutable.
 */
package com.elsavo.photosync.services.s3

data class ListObjectsV2Output(
    var isTruncated: Boolean? = false,
    var name: String? = null,
    var prefix: String? = null,
    var delimiter: String? = null,
    var maxKeys: Int? = null,
    var encodingType: String? = null,
    var keyCount: Int? = null,
    var continuationToken: String? = null,
    var nextContinuationToken: String? = null,
    var startAfter: String? = null,
    var commonPrefixes: MutableList<CommonPrefixes> = arrayListOf(),
    var contents: MutableList<Contents> = arrayListOf()
)
