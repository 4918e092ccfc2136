/*
 * Adds the fragment's rCloneGeneratePasswordPref to the screen when it is non-null; otherwise the
 * screen stays as it was.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.addRCloneGeneratePasswordPreference(
    fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment,
    screen: PreferenceScreen
) {
    fragment.rCloneGeneratePasswordPref?.let {
        screen.addPreference(it)
    }
}
