/*
 * Holds the details of one photo set as read from JSON, with StringContent for the title and
 * description and PhotoExtras for the primary photo. Every property is a nullable var that
 * defaults to null, so Kotlin also emits a parameterless constructor, and any absent key leaves
 * its property null.
 */
package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName(value = "PhotosetInfo")
data class PhotosetInfo(
    @set:JsonProperty(value = "id")
    var id: String? = null,
    @set:JsonProperty(value = "owner")
    var owner: String? = null,
    @set:JsonProperty(value = "username")
    var username: String? = null,
    @set:JsonProperty(value = "primary")
    var primary: String? = null,
    @set:JsonProperty(value = "secret")
    var secret: String? = null,
    @set:JsonProperty(value = "server")
    var server: String? = null,
    @set:JsonProperty(value = "farm")
    var farm: Int? = null,
    @set:JsonProperty(value = "count_views")
    var countViews: String? = null,
    @set:JsonProperty(value = "count_comments")
    var countComments: String? = null,
    @set:JsonProperty(value = "count_photos")
    var countPhotos: Int? = null,
    @set:JsonProperty(value = "count_videos")
    var countVideos: Int? = null,
    @set:JsonProperty(value = "title")
    var title: StringContent? = null,
    @set:JsonProperty(value = "description")
    var description: StringContent? = null,
    @set:JsonProperty(value = "can_comment")
    var canComment: Int? = null,
    @set:JsonProperty(value = "date_create")
    var dateCreate: String? = null,
    @set:JsonProperty(value = "date_update")
    var dateUpdate: String? = null,
    @set:JsonProperty(value = "photos")
    var photos: Int? = null,
    @set:JsonProperty(value = "videos")
    var videos: Int? = null,
    @set:JsonProperty(value = "visibility_can_see_set")
    var visibilityCanSee: Int? = null,
    @set:JsonProperty(value = "needs_interstitial")
    var needsIntersticial: Int? = null,
    @set:JsonProperty(value = "primary_photo_extras")
    var primaryPhotoExtras: PhotoExtras? = null
)
