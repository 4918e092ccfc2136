/*
 * Adds the fragment's location access preference to the given screen when it exists, and silently
 * skips a null preference.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

internal class AddLocationAccessPreference(private val expertSettingsFragment: ExpertSettingsFragment, private val screen: PreferenceScreen) {

    fun run() {
        expertSettingsFragment.locationAccess?.let { locationAccess -> screen.addPreference(locationAccess) }
    }

}
