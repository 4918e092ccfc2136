/*
 * Adds the storageDirectory preference to the screen, or nothing when it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addStorageDirectoryPreference(screen: PreferenceScreen) {
    storageDirectory?.let { screen.addPreference(it) }
}
