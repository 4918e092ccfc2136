/*
 * Holds the user info JSON response, mapping snake_case keys such as webdav_url and api_key onto
 * Kotlin properties through Jackson setter annotations. Every field is nullable with a null
 * default, so keys missing from the response stay null.
 */
package com.elsavo.photosync.services.teracloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The UserInfo root name only matters when Jackson's root wrapping is enabled.
 */
@JsonRootName(value="UserInfo")
data class UserInfo(
    @set:JsonProperty("result") var result : Int? = null,
    @set:JsonProperty("node") var node : String? = null,
    @set:JsonProperty("webdav_url") var webDAVUrl : String? = null,
    @set:JsonProperty("api_key") var api_key : ApiKey? = null,
    @set:JsonProperty("introduce_code_bonus_for_inviter") var introduceCodeBonusInviter : Long? = null,
    @set:JsonProperty("introduce_code_bonus_for_invitee") var introduceCodeBonusInvitee : Long? = null,
    @set:JsonProperty("user") var user : String? = null,
    @set:JsonProperty("introduce_code") var introduceCode : String? = null,
    @set:JsonProperty("capacity") var capacity : Int? = null,
    @set:JsonProperty("revision") var revision : Long? = null,
)
