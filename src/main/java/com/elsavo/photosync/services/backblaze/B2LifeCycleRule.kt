/*
 * Describes a rule with two day counts and a file-name prefix, bound from JSON through annotated
 * setters; any absent key stays null.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

/**
 * The day counts are Int?, so an unset count stays distinct from zero.
 */
@JsonRootName(value = "B2LifeCycleRule")
data class B2LifeCycleRule(

    @set:JsonProperty(value = "daysFromHidingToDeleting")
    var daysFromHidingToDeleting: Int? = null,

    @set:JsonProperty(value = "daysFromUploadingToHiding")
    var daysFromUploadingToHiding: Int? = null,

    @set:JsonProperty(value = "fileNamePrefix")
    var fileNamePrefix: String? = null

)
