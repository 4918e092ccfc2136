/*
 * Adds the passed encryptFolderNamesPref switch to the settings screen; when it is null the screen
 * is left unchanged.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomSwitchPreference

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.addEncryptFolderNamesPreference(encryptFolderNamesPref: CustomSwitchPreference?, screen: PreferenceScreen) {
    encryptFolderNamesPref?.let { screen.addPreference(it) }
}
