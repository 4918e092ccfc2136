/*
 * Holds one photo record read from JSON by Jackson, one nullable property per key, with no parsing
 * or checks of its own. Each property defaults to null, so a key missing from the input leaves its
 * property null and callers must handle that. Dates stay raw strings and flags stay integers. The
 * q, n and o size suffixes each bring a url, height and width, any of which may be absent on its
 * own.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The root name matters only when Jackson's root wrapping is enabled. Because every parameter has
 * a default, Kotlin also emits a no-argument constructor, and the annotations sit on the setters,
 * so Jackson can build an empty instance and then set each field by key.
 */
@JsonRootName("Photo")
data class Photo(
    @set:JsonProperty("id")
    var id: String? = null,
    @set:JsonProperty("owner")
    var owner: String? = null,
    @set:JsonProperty("secret")
    var secret: String? = null,
    @set:JsonProperty("server")
    var server: String? = null,
    @set:JsonProperty("farm")
    var farm: Int? = null,
    @set:JsonProperty("title")
    var title: String? = null,
    @set:JsonProperty("ispublic")
    var ispublic: Int? = null,
    @set:JsonProperty("isfriend")
    var isfriend: Int? = null,
    @set:JsonProperty("isfamily")
    var isfamily: Int? = null,
    @set:JsonProperty("dateupload")
    var dateupload: String? = null,
    @set:JsonProperty("lastupdate")
    var lastupdate: String? = null,
    @set:JsonProperty("datetaken")
    var datetaken: String? = null,
    @set:JsonProperty("datetakengranularity")
    var datetakengranularity: Int? = null,
    @set:JsonProperty("datetakenunknown")
    var datetakenunknown: String? = null,
    @set:JsonProperty("ownername")
    var ownername: String? = null,
    @set:JsonProperty("tags")
    var tags: String? = null,
    @set:JsonProperty("latitude")
    var latitude: Float? = null,
    @set:JsonProperty("longitude")
    var longitude: Float? = null,
    @set:JsonProperty("accuracy")
    var accuracy: Int? = null,
    @set:JsonProperty("context")
    var context: Int? = null,
    @set:JsonProperty("media")
    var media: String? = null,
    @set:JsonProperty("media_status")
    var media_status: String? = null,

    @set:JsonProperty("url_q")
    var url_q: String? = null,

    @set:JsonProperty("height_q")
    var height_q: Int? = null,

    @set:JsonProperty("width_q")
    var width_q: Int? = null,

    @set:JsonProperty("url_n")
    var url_n: String? = null,

    @set:JsonProperty("height_n")
    var height_n: Int? = null,

    @set:JsonProperty("width_n")
    var width_n: Int? = null,

    // original 'o'
    @set:JsonProperty("url_o")
    var url_o: String? = null,

    @set:JsonProperty("height_o")
    var height_o: Int? = null,

    @set:JsonProperty("width_o")
    var width_o: Int? = null
)
