/*
 * Adds the wolDelay preference to the screen, skipping it when null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addWolDelayPreference(screen: PreferenceScreen) {
    wolDelay?.let { screen.addPreference(it) }
}
