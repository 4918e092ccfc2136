/*
 * Holds fileId, uploadUrl and authorizationToken read from JSON; each is nullable and defaults to
 * null.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The root name is only used when Jackson root wrapping is enabled.
 */
@JsonRootName(value = "B2GetUploadPartUrlResponse")
data class B2GetUploadPartUrlResponse (

    @set:JsonProperty(value="fileId")
    var fileId: String? = null,

    @set:JsonProperty(value="uploadUrl")
    var uploadUrl: String? = null,

    @set:JsonProperty(value="authorizationToken")
    var authorizationToken: String? = null
)
