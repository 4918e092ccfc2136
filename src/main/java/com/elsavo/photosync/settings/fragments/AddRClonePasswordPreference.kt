/*
 * Adds the fragment's own rClonePasswordPref to the screen, only if it is set.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.addRClonePasswordPreference(screen: PreferenceScreen) {
    rClonePasswordPref?.let { screen.addPreference(it) }
}
