/*
 * Describes one size entry of a photo, holding its label, width, height, media and the source and
 * url strings.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * Keys not declared here are unmapped, so whether they break the read depends on the mapper's
 * configuration.
 */
@JsonRootName("Size")
data class Size (
    @set:JsonProperty("label")
    var label: String? = null,

    @set:JsonProperty("width")
    var width: Int? = null,

    @set:JsonProperty("height")
    var height: Int? = null,

    @set:JsonProperty("source")
    var source: String? = null,

    @set:JsonProperty("url")
    var url: String? = null,

    @set:JsonProperty("media")
    var media: String? = null
)
