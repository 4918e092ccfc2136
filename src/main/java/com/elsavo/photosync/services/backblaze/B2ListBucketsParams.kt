/*
 * Collects accountId, bucketId and bucketName for JSON serialization; each carries a NON_NULL
 * inclusion annotation.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * All three default to null, so a caller sets only the fields it needs on an otherwise empty
 * instance.
 */
@JsonRootName(value = "B2ListBucketsParams")
data class B2ListBucketsParams (

    @set:JsonProperty(value="accountId")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var accountId: String? = null,

    @set:JsonProperty(value="bucketId")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var bucketId: String? = null,

    @set:JsonProperty(value="bucketName")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var bucketName: String? = null

)
