/*
 * Adds the fragment's setPasscodePref to the screen when that field is not null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.addSetPasscodePreference(screen: PreferenceScreen) {
    setPasscodePref?.let { screen.addPreference(it) }
}
