/*
 * Jackson binds a Flickr add-photo reply here: stat is required, while code and message default to
 * null when the reply leaves them out.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("AddPhotoResult")
data class AddPhotoResult (
    @set:JsonProperty("stat")
    var stat: String,
    @set:JsonProperty("code")
    var code: Int? = null,
    @set:JsonProperty("message")
    var message: String? = null
)
