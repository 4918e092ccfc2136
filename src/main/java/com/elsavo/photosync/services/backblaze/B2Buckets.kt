/*
 * Wraps a bucket list, set from the JSON key "buckets" and left null when that key is absent.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2Buckets")
data class B2Buckets(
    @set:JsonProperty("buckets")
    var buckets: MutableList<B2Bucket>? = null,
)
