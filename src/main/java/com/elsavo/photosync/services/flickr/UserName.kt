/*
 * Holds a user's name as the text under the JSON key "_content", left null when that key is
 * missing.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("UserName")
data class UserName (
    @JsonProperty("_content")
    var content: String? = null)
