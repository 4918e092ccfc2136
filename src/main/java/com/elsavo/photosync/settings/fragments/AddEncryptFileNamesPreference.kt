/*
 * Adds the passed CustomPreference to the screen when addToScreen runs; a null preference leaves
 * the screen unchanged.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

class AddEncryptFileNamesPreference(private val preference: CustomPreference?, private val screen: PreferenceScreen) {
	fun addToScreen() {
		preference?.let { screen.addPreference(it) }
	}
}
