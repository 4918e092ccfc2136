/*
 * Holds one page of a paged photo listing. Page, pages, perpage and total are non-null ints with
 * no defaults, while the photo list defaults to null.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("Photos")
data class Photos (
        @set:JsonProperty("page")
        var page: Int,
        @set:JsonProperty("pages")
        var pages: Int,
        @set:JsonProperty("perpage")
        var perpage: Int,
        @set:JsonProperty("total")
        var total: Int,
        @set:JsonProperty("photo")
        var photo: List<Photo>? = null
    )
