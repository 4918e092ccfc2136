/*
 * Holds one file record read from JSON. Each setter is bound to the JSON key of the same name, and
 * every property defaults to null, so Jackson can build an empty record and fill in only the keys
 * present. The nested fileInfo object is read into B2FileInfo.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2File")
data class B2File(
    @set:JsonProperty("accountId") var accountId: String? = null,
    @set:JsonProperty("action") var action: String? = null,
    @set:JsonProperty("bucketId") var bucketId: String? = null,
    @set:JsonProperty("contentLength") var contentLength: Long? = null,
    @set:JsonProperty("contentSha1") var contentSha1: String? = null,
    @set:JsonProperty("contentMd5") var contentMd5: String? = null,
    @set:JsonProperty("contentType") var contentType: String? = null,
    @set:JsonProperty("fileId") var fileId: String? = null,
    @set:JsonProperty("fileInfo") var fileInfo: B2FileInfo? = null,
    @set:JsonProperty("fileName") var fileName: String? = null,
    @set:JsonProperty("uploadTimestamp") var uploadTimestamp: Long? = null
) {
}
