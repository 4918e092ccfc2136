/*
 * Attaches the fragment's password revision preference to the screen when that preference exists;
 * if it is null, nothing is added.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.addOpenSSLPasswordRevisionPreference(
    fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment,
    screen: PreferenceScreen
) {
    fragment.openSSLPasswordRevisionPref?.let {
        screen.addPreference(it)
    }
}
