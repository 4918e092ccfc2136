package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/**
 * Adds the destination gallery preference to the ServiceSettingsFragment screen.
 */
internal class DestinationGalleryAddPreferenceAdder(
        private val screen: PreferenceScreen,
        private val destinationFolder: CustomPreference
) {

    /**
     * Adds the destination gallery preference to the screen.
     */
    fun run() {
        // Appended after the preferences added earlier unless the preference sets its own order.
        screen.addPreference(destinationFolder)
    }
}
