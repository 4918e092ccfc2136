/*
 * Gathers bucket-creation parameters, with CORS and lifecycle rule lists; every property is
 * nullable and defaults to null.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * bucketInfo is typed Any?, so Jackson serializes whatever object is assigned by its runtime type.
 */
@JsonRootName("B2CreateBucketParams")
data class B2CreateBucketParams(
    @set:JsonProperty("accountId")
    var accountId: String? = null,
    @set:JsonProperty("bucketName")
    var bucketName: String? = null,
    @set:JsonProperty("bucketType")
    var bucketType: String? = null,
    @set:JsonProperty("bucketInfo")
    var bucketInfo: Any? = null,
    @set:JsonProperty("corsRules")
    var corsRules: MutableList<B2CorsRule>? = null,
    @set:JsonProperty("lifecycleRules")
    var lifecycleRules: MutableList<B2LifeCycleRule>? = null,
)
