package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * Deserialized result of a Flickr photos request
 *
 */
@JsonRootName("GetPhotosResult")
data class GetPhotosResult (
    @set:JsonProperty("photos")
    var photos: Photos? = null,
    @set:JsonProperty("stat")
    var stat: String,
    @set:JsonProperty("code")
    var code: Int? = null,
    @set:JsonProperty("message")
    var message: String? = null
) {
}
