/*
 * Adds the fragment's password revision preference to the screen; if it is null, nothing is added.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun addRClonePasswordRevisionPreference(
    fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment,
    screen: PreferenceScreen
) {
    fragment.rClonePasswordRevisionPref?.let {
        screen.addPreference(it)
    }
}
