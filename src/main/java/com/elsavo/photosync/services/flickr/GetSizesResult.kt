/*
 * Holds a parsed size-list reply in the same shape, with sizes nullable and stat required.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * Jackson reads this root name only when root wrapping is enabled on the mapper.
 */
@JsonRootName("GetSizesResult")
data class GetSizesResult(
        @set:JsonProperty("sizes")
        var sizes: Sizes? = null,
        @set:JsonProperty("stat")
        var stat: String,
        @set:JsonProperty("code")
        var code: Int? = null,
        @set:JsonProperty("message")
        var message: String? = null
    )
