/*
 * Holds the decoded reply to an upload: a result code, an array of file ids and an array of
 * Content metadata, each null when absent.
 */
package com.elsavo.photosync.services.pcloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("RESuploadfile")
data class RESuploadfile(
    @set:JsonProperty("result")
    var result: Int? = null,
    @set:JsonProperty("fileids")
    var fileids: Array<Long>? = null,
    @set:JsonProperty("metadata")
    var metadata: Array<Content>? = null
)
