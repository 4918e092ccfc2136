/*
 * Holds the fileInfo object of a B2File; src_last_modified_millis is read as a String, not a
 * number.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2FileInfo")
data class B2FileInfo(
    @set:JsonProperty("src_last_modified_millis") var src_last_modified_millis: String? = null
) {
}
