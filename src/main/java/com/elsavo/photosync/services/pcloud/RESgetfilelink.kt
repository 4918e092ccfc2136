/*
 * Holds the decoded reply to a file-link request: a result code, a path, an expiry kept as text
 * and an array of hosts, each null when absent.
 */
package com.elsavo.photosync.services.pcloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("RESgetfilelink")
data class RESgetfilelink(
    @set:JsonProperty("result")
    var result: Int? = null,
    @set:JsonProperty("path")
    var path: String? = null,
    @set:JsonProperty("expires")
    var expires: String? = null,
    @set:JsonProperty("hosts")
    var hosts: Array<String>? = null
)
