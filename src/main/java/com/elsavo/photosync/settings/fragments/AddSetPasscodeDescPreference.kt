/*
 * Adds the fragment's setPasscodeDescPref to the screen, and skips it while it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.addSetPasscodeDescPreference(screen: PreferenceScreen) {
    setPasscodeDescPref?.let { screen.addPreference(it) }
}
