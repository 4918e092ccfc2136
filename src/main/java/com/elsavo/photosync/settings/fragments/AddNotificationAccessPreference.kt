/*
 * Adds the fragment's notification access preference to the given screen when present; a null
 * preference leaves the screen unchanged.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

internal class AddNotificationAccessPreference(private val expertSettingsFragment: ExpertSettingsFragment, private val screen: PreferenceScreen) {

    fun run() {
        expertSettingsFragment.notificationAccess?.let { notificationAccess -> screen.addPreference(notificationAccess) }
    }

}
