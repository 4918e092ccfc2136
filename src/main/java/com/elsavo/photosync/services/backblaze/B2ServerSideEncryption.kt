/*
 * Models the server-side encryption block that Jackson fills from JSON: a read-authorization flag
 * that defaults to false, and an optional encryption value.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2ServerSideEncryption")
data class B2ServerSideEncryption(
    @set:JsonProperty("isClientAuthorizedToRead")
    var isClientAuthorizedToRead: Boolean = false,

    @set:JsonProperty("value")
    var value: B2ServerSideEncryptionValue? = null
)
