/*
 * Adds the given biometric switch to the settings screen, doing nothing when the passed switch is
 * null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomSwitchPreference

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.addBiometricPreference(biometricPref: CustomSwitchPreference?, screen: PreferenceScreen) {
    biometricPref?.let { screen.addPreference(it) }
}
