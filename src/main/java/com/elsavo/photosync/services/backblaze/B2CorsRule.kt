/*
 * Describes one CORS rule, each property bound to its JSON key through an annotation on its
 * setter.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * Building one requires the name, origins, operations and max age; only the two header lists
 * default to null.
 */
@JsonRootName("B2CorsRule")
data class B2CorsRule(
    @set:JsonProperty("corsRuleName")
    var corsRuleName: String,
    @set:JsonProperty("allowedOrigins")
    var allowedOrigins: MutableList<String>,
    @set:JsonProperty("allowedOperations")
    var allowedOperations: MutableList<String>,
    @set:JsonProperty("allowedHeaders")
    var allowedHeaders: MutableList<String>? = null,
    @set:JsonProperty("exposeHeaders")
    var exposeHeaders: MutableList<String>? = null,
    @set:JsonProperty("maxAgeSeconds")
    var maxAgeSeconds: Int
)
