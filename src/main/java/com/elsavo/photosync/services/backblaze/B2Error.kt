/*
 * Holds an error body of code, message and numeric status, each nullable and null until its JSON
 * key is read.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2Error")
data class B2Error(
    @set:JsonProperty("code")
    var code: String? = null,
    @set:JsonProperty("message")
    var message: String? = null,
    @set:JsonProperty("status")
    var status: Int? = null,
)
