/*
 * Gathers a bucket id, a starting name, a count limit, a prefix and a delimiter for a file-name
 * listing; each is nullable, null by default and annotated NON_NULL.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The fields are mutable vars, so one instance can be changed between calls, for example by
 * setting a new startFileName; maxFileCount is Int?, which keeps an unset limit apart from zero.
 */
@JsonRootName(value = "B2ListFileNamesParams")
data class B2ListFileNamesParams (

    @set:JsonProperty(value="bucketId")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var bucketId: String? = null,

    @set:JsonProperty(value="startFileName")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var startFileName: String? = null,

    @set:JsonProperty(value="maxFileCount")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var maxFileCount: Int? = null,

    @set:JsonProperty(value="prefix")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var prefix: String? = null,

    @set:JsonProperty(value="delimiter")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var delimiter: String? = null

)
