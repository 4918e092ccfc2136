/*
 * One JSON response holding a list of B2File records plus nextFileName; either stays null when its
 * key is missing.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2FileNames")
data class B2FileNames(
    @set:JsonProperty("files") var files: MutableList<B2File>? = null,
    @set:JsonProperty("nextFileName") var nextFileName: String? = null
) {
}
