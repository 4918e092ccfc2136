/*
 * Every parameter defaults to null, so a no-argument constructor exists and any key missing from
 * the JSON leaves its field null, including the nested allowed object.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * Root name is used only when root wrapping is enabled.
 */
@JsonRootName("B2Authorization")
data class B2Authorization (
    @set:JsonProperty("absoluteMinimumPartSize") var absoluteMinimumPartSize: Long? = null,
    @set:JsonProperty("accountId") var accountId: String? = null,
    @set:JsonProperty("allowed") var allowed: Allowed? = null,
    @set:JsonProperty("apiUrl") var apiUrl: String? = null,
    @set:JsonProperty("authorizationToken") var authorizationToken: String? = null,
    @set:JsonProperty("downloadUrl") var downloadUrl: String? = null,
    @set:JsonProperty("recommendedPartSize") var recommendedPartSize: Long? = null
)
