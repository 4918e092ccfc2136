/*
 * Identifies a photoset by an id with no default, plus a url that defaults to null.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("Photoset")
data class Photoset(
        @set:JsonProperty("id")
        var id: String,
        @set:JsonProperty("url")
        var url: String? = null
    )
