/*
 * Holds mode, period and status as strings read from JSON; any key missing from the input leaves
 * its field null.
 */
package com.elsavo.photosync.services.backblaze

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@JsonRootName("B2FileLockConfiguration")
data class B2FileLockConfiguration(
    @set:JsonProperty("mode") var mode: String? = null,
    @set:JsonProperty("period") var period: String? = null,
    @set:JsonProperty("status") var status: String? = null
) {
}
