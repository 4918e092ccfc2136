/*
 * Holds the decoded reply to a folder listing: a result code and the folder's Content metadata,
 * both nullable.
 */
package com.elsavo.photosync.services.pcloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("RESlistfolder")
data class RESlistfolder(
    @set:JsonProperty("result")
    var result: Int? = null,
    @set:JsonProperty("metadata")
    var metadata: Content? = null
)
