/*
 * Adds the useTrash preference to the screen, skipping it when null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addUseTrashPreference(screen: PreferenceScreen) {
    useTrash?.let { screen.addPreference(it) }
}
