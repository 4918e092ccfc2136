/*
 * Holds the account fields that Jackson reads from a user-info JSON response, with one mutable
 * property per JSON key and no logic of its own.
 */
package com.elsavo.photosync.services.pcloud

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("UserInfo")
data class UserInfo(@set:JsonProperty("result") var result: Int? = null,
                    @set:JsonProperty("userid") var userid: Int? = null,
                    @set:JsonProperty("plan") var plan: Int? = null,
                    @set:JsonProperty("trashrevretentiondays") var trashrevretentiondays: Int? = null,
                    @set:JsonProperty("email") var email: String? = null,
                    @set:JsonProperty("currency") var currency: String? = null,
                    @set:JsonProperty("usedpublinkbranding") var usedpublinkbranding: Boolean? = null,
                    @set:JsonProperty("emailverified") var emailverified: Boolean? = null,
                    @set:JsonProperty("registered") var registered: String? = null,
                    @set:JsonProperty("language") var language: String? = null,
                    @set:JsonProperty("premium") var premium: Boolean? = null,
                    @set:JsonProperty("premiumlifetime") var premiumlifetime: Boolean? = null,
                    @set:JsonProperty("premiumexpires") var premiumexpires: String? = null,
                    @set:JsonProperty("business") var business: Boolean? = null,
                    @set:JsonProperty("quota") var quota: Long? = null,
                    @set:JsonProperty("usedquota") var usedquota: Long? = null,
                    @set:JsonProperty("freequota") var freequota: Long? = null,
                    @set:JsonProperty("publiclinkquota") var publiclinkquota: Long? = null,
                    @set:JsonProperty("cryptosetup") var cryptosetup: Boolean? = null,
                    @set:JsonProperty("cryptosubscription") var cryptosubscription: Boolean? = null,
                    @set:JsonProperty("cryptolifetime") var cryptolifetime: Boolean? = null,
                    @set:JsonProperty("agreedwithpp") var agreedwithpp: Boolean? = null,
                    @set:JsonProperty("haspassword") var haspassword: Boolean? = null,
                    @set:JsonProperty("haspaidrelocation") var haspaidrelocation: Boolean? = null)
