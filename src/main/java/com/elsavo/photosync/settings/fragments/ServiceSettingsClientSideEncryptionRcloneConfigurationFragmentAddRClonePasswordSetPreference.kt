/*
 * Adds the fragment's password-set preference to the screen, or does nothing if that preference is
 * null.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

fun addRClonePasswordSetPreference(
    fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment,
    screen: PreferenceScreen
) {
    fragment.rClonePasswordSetPref?.let {
        screen.addPreference(it)
    }
}
