/*
 * When invoked, adds the fragment's passcode description preference to the screen, or nothing if
 * it is null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

class AddPasscodeDescPreference(
    private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment,
    private val screen: PreferenceScreen,
) {

    operator fun invoke() {
        // The preference is read from the fragment at call time, so a preference assigned after
        // invoke is not added.
        fragment.setPasscodeDescPref?.let {
            screen.addPreference(it)
        }
    }
}
