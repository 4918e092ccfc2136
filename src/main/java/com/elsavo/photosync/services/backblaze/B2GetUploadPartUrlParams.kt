/*
 * Request body carrying only a fileId; with NON_NULL, serializing an unset instance gives an
 * object with no fileId key.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2GetUploadPartUrlParams")
data class B2GetUploadPartUrlParams(
    @set:JsonProperty("fileId") @JsonInclude(value = JsonInclude.Include.NON_NULL) var fileId: String? = null
)
