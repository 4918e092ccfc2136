/*
 * Wraps one text value that Jackson reads from the JSON key "_content", left null when that key is
 * missing.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("StringContent")
data class StringContent (
    @JsonProperty("_content")
    var content: String? = null)
