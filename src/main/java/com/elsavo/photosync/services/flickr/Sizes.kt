/*
 * Holds a photo's size listing, mapped by Jackson from the keys canblog, canprint, candownload and
 * size; each field stays null when its key is absent.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName(value = "Sizes")
data class Sizes (
	@JsonProperty("canblog")
	var canblog: Int? = null,
	@JsonProperty("canprint")
	var canprint: Int? = null,
	@JsonProperty("candownload")
	var candownload: Int? = null,
	@JsonProperty("size")
	var size: List<Size>? = null
)
