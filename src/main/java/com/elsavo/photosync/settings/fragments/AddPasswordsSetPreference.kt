/*
 * Offers two ways to add a passwordsSetPref to a screen: a suspend extension for the OpenSSL
 * configuration fragment and a class for the Rclone configuration fragment, and both skip a null
 * preference.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.addPasswordsSetPreference(
    fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment,
    screen: PreferenceScreen
) {
    fragment.passwordsSetPref?.let {
        screen.addPreference(it)
    }
}

class AddPasswordsSetPreference(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment, private val screen: PreferenceScreen) {
	fun addToScreen() {
		fragment.passwordsSetPref?.let { screen.addPreference(it) }
	}
}
