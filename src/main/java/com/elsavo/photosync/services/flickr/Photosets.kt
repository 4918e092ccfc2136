/*
 * Models a paged list of photosets: page, pages, perpage and total carry the paging values, and
 * photoset holds the PhotosetInfo entries.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * Every field is nullable and defaults to null, so any key missing from the JSON leaves its field
 * null.
 */
@JsonRootName("Photosets")
data class Photosets (
    @set:JsonProperty("cancreate")
    var cancreate: Int? = null,

    @set:JsonProperty("page")
    var page: Int? = null,

    @set:JsonProperty("pages")
    var pages: Int? = null,

    @set:JsonProperty("perpage")
    var perpage: Int? = null,

    @set:JsonProperty("total")
    var total: Int? = null,

    @set:JsonProperty("photoset")
    var photoset: MutableList<PhotosetInfo>? = null
)
