package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/**
 * Adds the destination folder preference to the ServiceSettingsFragment screen.
 */
internal class DestinationFolderAddPreferenceAdder(
        private val screen: PreferenceScreen,
        private val destinationFolder: CustomPreference
) {

    /**
     * Adds the destination folder preference to the screen.
     */
    fun run() {
        // The screen position depends on when run() is called relative to the other adders.
        screen.addPreference(destinationFolder)
    }
}
