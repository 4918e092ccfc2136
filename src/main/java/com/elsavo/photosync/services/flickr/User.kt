package com.elsavo.photosync.services.flickr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The username property reads the JSON key "username"; every field may stay null.
 */
@JsonRootName(value = "User")
data class User (
    /**
     * A permanent, public identifier.
     */
    @JsonProperty("id")
    var id: String? = null,
    /**
     * The NSID of the specified user.
     */
    @JsonProperty("nsid")
    var nsid: String? = null,
    /**
     * This user's username.
     */
    @JsonProperty("username")
    var username: UserName? = null)
