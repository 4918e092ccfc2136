/*
 * Shows the remaining Drive space as the preference summary, for example limit 15000000000 minus
 * usage 4000000000 gives 11000000000, passed through formattedFileSize.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.Preference

import com.google.api.services.drive.model.About
import com.elsavo.extensions.formattedFileSize

internal class AvailableSpaceSummaryUpdate(
    private val availablePref: Preference, private val limit: Long, private val about: About) {

    fun update() {
        availablePref.setSummary(formattedFileSize(limit - about.storageQuota.usage))
    }
}
