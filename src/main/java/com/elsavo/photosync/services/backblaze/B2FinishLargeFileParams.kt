/*
 * Request body pairing a fileId with a list of part SHA-1 strings; NON_NULL asks Jackson to leave
 * out any field still null.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2FinishLargeFileParams")
data class B2FinishLargeFileParams(
    @set:JsonProperty("fileId") @JsonInclude(value = JsonInclude.Include.NON_NULL) var fileId: String? = null,
    @set:JsonProperty("partSha1Array") @JsonInclude(value = JsonInclude.Include.NON_NULL) var partSha1Array: MutableList<String>? = null
)
