/*
 * Adds the passed CustomPreferenceCategory to the screen when addToScreen runs; a null category
 * leaves the screen unchanged.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

class AddRCloneOptionsCategory(private val category: CustomPreferenceCategory?, private val screen: PreferenceScreen) {
	fun addToScreen() {
		category?.let { screen.addPreference(it) }
	}
}
