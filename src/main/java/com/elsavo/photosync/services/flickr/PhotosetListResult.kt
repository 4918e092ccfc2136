/*
 * Wraps a photoset listing response, holding the nested Photosets alongside the stat, code and
 * message fields.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * stat is non-null and has no default, so unlike its siblings this data class has no no-argument
 * constructor.
 */
@JsonRootName("PhotosetListResult")
data class PhotosetListResult(
    @set:JsonProperty("photosets")
    var photosets : Photosets? = null,

    @set:JsonProperty("stat")
    var stat: String,

    @set:JsonProperty("code")
    var code: Int? = null,

    @set:JsonProperty("message")
    var message: String? = null,
)
