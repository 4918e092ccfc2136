/*
 * Adds the fragment's alarm access preference to the given screen, and does nothing when that
 * preference is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

internal class AddAlarmAccessPreference(private val expertSettingsFragment: ExpertSettingsFragment, private val screen: PreferenceScreen) {

    fun run() {
        expertSettingsFragment.alarmAccess?.let { alarmAccess -> screen.addPreference(alarmAccess) }
    }

}
