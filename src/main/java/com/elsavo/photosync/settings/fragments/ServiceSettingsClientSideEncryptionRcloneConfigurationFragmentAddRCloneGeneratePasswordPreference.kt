/*
 * Adds the fragment's generate-password preference to the screen; if it is null, nothing is added.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun addRCloneGeneratePasswordPreference(
    fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment,
    screen: PreferenceScreen
) {
    fragment.rCloneGeneratePasswordPref?.let {
        screen.addPreference(it)
    }
}
