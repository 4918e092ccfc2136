/*
 * Carries optional extras for one photo: a last-update value and one image URL with its height and
 * width. Every field defaults to null, so any of them may be absent.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("PhotoExtras")
data class PhotoExtras(
        @set:JsonProperty("lastupdate")
        var lastupdate: String? = null,
        @set:JsonProperty("url_q")
        var url_q: String? = null,
        @set:JsonProperty("height_q")
        var height_q: Int? = null,
        @set:JsonProperty("width_q")
        var width_q: Int? = null
    )
