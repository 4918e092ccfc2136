/*
 * Adds the keepWebServerActive preference to the screen, or nothing when it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addKeepWebServerActivePreference(screen: PreferenceScreen) {
    keepWebServerActive?.let { screen.addPreference(it) }
}
