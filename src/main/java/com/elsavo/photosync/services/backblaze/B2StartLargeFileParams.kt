/*
 * Parameters for starting a large file, written and read by Jackson under the listed keys. Bucket
 * id, file name and content type are marked NON_NULL so they are left out of the JSON when null;
 * fileInfo has no such mark and follows the mapper's default inclusion.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2StartLargeFileParams")
data class B2StartLargeFileParams(
    @set:JsonProperty("bucketId")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    var bucketId: String? = null,

    @set:JsonProperty("fileName")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    var fileName: String? = null,

    @set:JsonProperty("contentType")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    var contentType: String? = null,

    @set:JsonProperty("fileInfo")
    var fileInfo: B2FileInfo? = null
)
