/*
 * Describes one uploaded part of a large file: owning file id, part number, byte length, SHA-1 and
 * MD5 checksums, and upload timestamp. All fields are nullable, so keys missing from the JSON stay
 * null.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2UploadPart")
data class B2UploadPart(
    @set:JsonProperty("fileId")
    var fileId: String? = null,

    @set:JsonProperty("partNumber")
    var partNumber: Int? = null,

    @set:JsonProperty("contentLength")
    var contentLength: Int? = null,

    @set:JsonProperty("contentSha1")
    var contentSha1: String? = null,

    @set:JsonProperty("contentMd5")
    var contentMd5: String? = null,

    @set:JsonProperty("uploadTimestamp")
    var uploadTimestamp: Long? = null
)
