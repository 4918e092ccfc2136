/*
 * Adds the autotransferBackground preference to the screen, or nothing when it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addAutotransferBackgroundPreference(screen: PreferenceScreen) {
    autotransferBackground?.let { screen.addPreference(it) }
}
