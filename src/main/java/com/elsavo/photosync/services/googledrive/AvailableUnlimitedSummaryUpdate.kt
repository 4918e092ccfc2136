/*
 * Sets the given preference's summary to the app's localized unlimited string instead of a
 * computed free-space figure.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.Preference

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

internal class AvailableUnlimitedSummaryUpdate(private val availablePref: Preference) {

    fun update() {
        availablePref.setSummary(PhotoSyncApp.appContext.resources.getString(R.string.unlimited))
    }
}
