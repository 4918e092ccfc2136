/*
 * Adds the fragment's media management preference, read from its mediaManagment property, to the
 * screen when that property is non-null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

internal class AddMediaManagementPreference(private val expertSettingsFragment: ExpertSettingsFragment, private val screen: PreferenceScreen) {

    fun run() {
        expertSettingsFragment.mediaManagment?.let { mediaManagment -> screen.addPreference(mediaManagment) }
    }

}
