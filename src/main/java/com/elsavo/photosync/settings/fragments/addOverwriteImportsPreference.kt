/*
 * Adds the overwriteImports preference to the screen, or nothing when it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addOverwriteImportsPreference(screen: PreferenceScreen) {
    overwriteImports?.let { screen.addPreference(it) }
}
