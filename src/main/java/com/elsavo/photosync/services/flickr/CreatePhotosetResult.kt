/*
 * Jackson binds a photoset-creation reply here: stat is required, while photoset, code and message
 * default to null, so callers must check them before use.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("CreatePhotosetResult")
data class CreatePhotosetResult (
    @set:JsonProperty("photoset")
    var photoset: Photoset? = null,
    @set:JsonProperty("stat")
    var stat: String,
    @set:JsonProperty("code")
    var code: Int? = null,
    @set:JsonProperty("message")
    var message: String? = null
)
