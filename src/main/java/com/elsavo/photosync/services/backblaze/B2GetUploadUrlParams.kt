/*
 * Carries one optional bucketId for JSON serialization, with a NON_NULL inclusion annotation on
 * the field.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * Because the default is null, it can be built empty and filled in later.
 */
@JsonRootName(value = "B2GetUploadUrlParams")
data class B2GetUploadUrlParams (

    @set:JsonProperty(value="bucketId")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var bucketId: String? = null

)
