/*
 * Adds the externalRoot preference to the screen, skipping it when null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addExternalRootPreference(screen: PreferenceScreen) {
    externalRoot?.let { screen.addPreference(it) }
}
