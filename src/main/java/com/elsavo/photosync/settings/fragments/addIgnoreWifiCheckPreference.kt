/*
 * Adds the ignoreWifiCheck preference to the screen, or nothing when it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addIgnoreWifiCheckPreference(screen: PreferenceScreen) {
    ignoreWifiCheck?.let { screen.addPreference(it) }
}
