package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/**
 * Adds the subfolder preference to the ServiceSettingsFragment screen.
 */
internal class CreateSubdirectoriesAddPreferenceAdder(
        private val screen: PreferenceScreen,
        private val subfolderScreen: CustomPreference
) {

    /**
     * Adds the subfolder preference to the screen.
     */
    fun run() {
        // Placement follows the order in which the adders run, unless the preference has its own
        // explicit order.
        screen.addPreference(subfolderScreen)
    }
}
