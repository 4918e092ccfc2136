/*
 * Adds the download configuration button to the screen, doing nothing when the button is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.addDownloadConfigurationButton(screen: PreferenceScreen) {
    downloadConfigurationButton?.let { screen.addPreference(it) }

}
