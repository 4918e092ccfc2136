/*
 * Jackson-filled record for the object nested in B2Authorization.allowed.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The root name matters only when the mapper wraps or unwraps root values.
 */
@JsonRootName("Allowed")
data class Allowed (
    @set:JsonProperty("bucketId") var bucketId: String? = null,
    @set:JsonProperty("bucketName") var bucketName: String? = null,
    @set:JsonProperty("capabilities") var capabilities: List<String>? = null,
    @set:JsonProperty("namePrefix") var namePrefix: String? = null
)
