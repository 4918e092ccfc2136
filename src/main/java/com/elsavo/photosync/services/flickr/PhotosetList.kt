/*
 * Holds one photoset's page of photos as read by Jackson, with each field bound through its setter
 * to the JSON key of the same name and left null when that key is absent.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The root name applies only when the mapper wraps or unwraps root values. perpage and per_page
 * are separate fields, so only the one whose key appears in the JSON gets filled.
 */
@JsonRootName("PhotosetList")
data class PhotosetList (
    @set:JsonProperty("id")
    var id: String? = null,

    @set:JsonProperty("primary")
    var primary: String? = null,

    @set:JsonProperty("owner")
    var owner: String? = null,

    @set:JsonProperty("ownername")
    var ownername: String? = null,

    @set:JsonProperty("photo")
    var photo: MutableList<Photo>? = null,

    @set:JsonProperty("page")
    var page: String? = null,

    @set:JsonProperty("pages")
    var pages: Int? = null,

    @set:JsonProperty("perpage")
    var perpage: Int? = null,

    @set:JsonProperty("per_page")
    var per_page: Int? = null,

    @set:JsonProperty("title")
    var title: String? = null,

    @set:JsonProperty("total")
    var total: Int? = null,
)
