/*
 * Puts the app's localized unlimited string into the summary of the preference it is given.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.Preference

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

internal class UnlimitedSummaryUpdate(private val pref: Preference) {

    fun update() {
        pref.setSummary(PhotoSyncApp.appContext.resources.getString(R.string.unlimited))
    }
}
