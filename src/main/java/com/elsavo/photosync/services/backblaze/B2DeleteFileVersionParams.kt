package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The file version to delete: its full name in the bucket and its file id. Null fields are left
 * out of the serialized request.
 */
@JsonRootName(value = "B2DeleteFileVersionParams")
data class B2DeleteFileVersionParams (

    @set:JsonProperty(value="fileName")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var fileName: String? = null,

    @set:JsonProperty(value="fileId")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    var fileId: String? = null

)
