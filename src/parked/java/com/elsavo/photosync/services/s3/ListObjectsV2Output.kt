package com.elsavo.photosync.services.s3

/**
 * Property names mirror the S3 ListObjectsV2 result elements; both lists default to empty, not
 * null.
 */
data class ListObjectsV2Output(
    var IsTruncated: Boolean? = false,
    var Name: String? = null,
    var Prefix: String? = null,
    var Delimiter: String? = null,
    var MaxKeys: Int? = null,
    var EncodingType: String? = null,
    var KeyCount: Int? = null,
    var ContinuationToken: String? = null,
    var NextContinuationToken: String? = null,
    var StartAfter: String? = null,
    var CommonPrefixes: MutableList<CommonPrefixes> = arrayListOf(),
    var Contents: MutableList<Contents> = arrayListOf()
)
