/*
 * Holds the decoded reply to a delete call: a result code, an id and the item's Content metadata,
 * each null when missing.
 */
package com.elsavo.photosync.services.pcloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("RESdeletefile")
data class RESdeletefile(
    @set:JsonProperty("result")
    var result: Int? = null,
    @set:JsonProperty("id")
    var id: String? = null,
    @set:JsonProperty("metadata")
    var metadata: Content? = null
)
