/*
 * Adds the fragment's saltRevisionPref, read when addToScreen is called, to the screen; null adds
 * nothing.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

class AddSaltRevisionPreference(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment, private val screen: PreferenceScreen) {
	fun addToScreen() {
		fragment.saltRevisionPref?.let { screen.addPreference(it) }
	}
}
