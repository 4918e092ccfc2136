/*
 * Adds the keepAfterTransfer preference to the screen, or nothing when it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ExpertSettingsFragment.addKeepAfterTransferPreference(screen: PreferenceScreen) {
    keepAfterTransfer?.let { screen.addPreference(it) }
}
