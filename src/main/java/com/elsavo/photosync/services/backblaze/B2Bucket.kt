/*
 * Jackson-bound bucket record; every field defaults to null, so keys missing from the JSON stay
 * null, and lists and nested objects bind to their declared classes.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * bucketInfo is typed Any, so Jackson binds it untyped, as a map, list or scalar; the root name
 * applies only under root wrapping.
 */
@JsonRootName("B2Bucket")
data class B2Bucket (
    @set:JsonProperty("accountId") var accountId: String? = null,
    @set:JsonProperty("bucketId") var bucketId: String? = null,
    @set:JsonProperty("bucketInfo") var bucketInfo: Any? = null,
    @set:JsonProperty("bucketName") var bucketName: String? = null,
    @set:JsonProperty("bucketType") var bucketType: String? = null,
    @set:JsonProperty("corsRules") var corsRules: List<B2CorsRule>? = null,
    @set:JsonProperty("defaultFileLockConfiguration") var defaultFileLockConfiguration: B2FileLockConfiguration? = null,
    @set:JsonProperty("defaultServerSideEncryption") var defaultServerSideEncryption: B2ServerSideEncryption? = null,
    @set:JsonProperty("lifecycleRules") var lifecycleRules: List<B2LifeCycleRule>? = null,
    @set:JsonProperty("options") var options: List<String>? = null,
    @set:JsonProperty("revision") var revision: String? = null
)
