/*
 * Pairs an optional PhotosetInfo with the stat, code and message fields of one JSON response.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * stat has no default, so Kotlin emits no parameterless constructor for this class.
 */
@JsonRootName(value = "PhotosetInfoResult")
data class PhotosetInfoResult(
    @set:JsonProperty(value = "photoset")
    var photoset: PhotosetInfo? = null,
    @set:JsonProperty(value = "stat")
    var stat: String,
    @set:JsonProperty(value = "code")
    var code: Int? = null,
    @set:JsonProperty(value = "message")
    var message: String? = null,
)
