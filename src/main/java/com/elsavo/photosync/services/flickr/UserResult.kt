/*
 * Holds a user lookup response: the user, a stat string, and an error code and message that stay
 * null unless the response carries them.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * Unlike the other fields, stat is non-null and has no default, so every construction must supply
 * it.
 */
@JsonRootName("UserResult")
data class UserResult (

    @JsonProperty("user")
    var user: User? = null,
    @JsonProperty("stat")
    var stat: String,
    /**
     * Error code
     */
    @JsonProperty("code")
    var code: Int? = null,
    /**
     * Error message
     */
    @JsonProperty("message")
    var message: String? = null
)
