/*
 * When invoked, adds the fragment's download-configuration button to the screen, or nothing if
 * that button is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

class AddDownloadConfigurationPreference(
    private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment,
    private val screen: PreferenceScreen,
) {

    operator fun invoke() {
        // The button is read from the fragment at call time, not at construction, so it must be
        // set before invoke runs.
        fragment.downloadConfigurationButton?.let {
            screen.addPreference(it)
        }
    }
}
