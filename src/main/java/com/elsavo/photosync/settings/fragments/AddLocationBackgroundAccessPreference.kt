/*
 * Adds the fragment's background location access preference to the given screen when it is set,
 * and skips it when it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

internal class AddLocationBackgroundAccessPreference(private val expertSettingsFragment: ExpertSettingsFragment, private val screen: PreferenceScreen) {

    fun run() {
        expertSettingsFragment.locationBackgroundAccess?.let { locationBackgroundAccess -> screen.addPreference(locationBackgroundAccess) }
    }

}
