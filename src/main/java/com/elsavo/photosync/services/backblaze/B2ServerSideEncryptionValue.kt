/*
 * Holds the encryption algorithm and mode that Jackson sets through the annotated setters; either
 * one stays null when its key is absent.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2ServerSideEncryptionValue")
data class B2ServerSideEncryptionValue(
    @set:JsonProperty("algorithm")
    var algorithm: String? = null,

    // Read from the JSON key "mode".
    @set:JsonProperty("mode")
    var value: String? = null
)
