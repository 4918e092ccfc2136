/*
 * Holds one fixed screen and CustomFontPreference pair; each call to the suspend invoke operator
 * appends that preference to the screen.
 */
package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomFontPreference

/**
 * Adds the [CustomFontPreference] to the [PreferenceScreen].
 */
class AddCustomFontPreference(private val screen: PreferenceScreen,
                              private val preference: CustomFontPreference) {
    suspend operator fun invoke() {
        screen.addPreference(preference)
    }
}
