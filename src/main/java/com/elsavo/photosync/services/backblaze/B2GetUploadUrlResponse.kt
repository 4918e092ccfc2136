/*
 * Holds bucketId, uploadUrl and authorizationToken read from JSON; each is nullable, so a missing
 * key leaves it null.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The JSON names sit on the setters, so Jackson binds each key through them.
 */
@JsonRootName(value = "B2GetUploadUrlResponse")
data class B2GetUploadUrlResponse (

    @set:JsonProperty(value="bucketId")
    var bucketId: String? = null,

    @set:JsonProperty(value="uploadUrl")
    var uploadUrl: String? = null,

    @set:JsonProperty(value="authorizationToken")
    var authorizationToken: String? = null
)
