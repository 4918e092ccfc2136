/*
 * Adds the fragment's salt preference to the screen; a null saltPref adds nothing.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun addSaltPreference(
    fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment,
    screen: PreferenceScreen
) {
    fragment.saltPref?.let {
        screen.addPreference(it)
    }
}
