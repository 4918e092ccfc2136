/*
 * Holds a parsed photoset photo listing reply. The photoset, code and message fields default to
 * null, but stat has no default and must always be given.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("GetPhotosetPhotosResult")
data class GetPhotosetPhotosResult(
        @set:JsonProperty("photoset")
        var photoset: PhotosetList? = null,
        @set:JsonProperty("stat")
        var stat: String,
        @set:JsonProperty("code")
        var code: Int? = null,
        @set:JsonProperty("message")
        var message: String? = null
    )
