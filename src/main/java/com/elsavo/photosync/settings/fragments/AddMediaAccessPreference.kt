/*
 * Adds the fragment's media access preference to the given screen only when that property is not
 * null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

internal class AddMediaAccessPreference(private val expertSettingsFragment: ExpertSettingsFragment, private val screen: PreferenceScreen) {

    fun run() {
        expertSettingsFragment.mediaAccess?.let { mediaAccess -> screen.addPreference(mediaAccess) }
    }

}
