/*
 * Adds the fragment's password-set preference to the screen, skipping the call entirely when the
 * fragment holds no such preference.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.addOpenSSLPasswordSetPreference(
    fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment,
    screen: PreferenceScreen
) {
    fragment.openSSLPasswordSetPref?.let {
        screen.addPreference(it)
    }
}
