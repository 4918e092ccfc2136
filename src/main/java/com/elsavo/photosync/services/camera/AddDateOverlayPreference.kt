/*
 * Holds one fixed screen and CustomDateOverlayPreference pair; each call to the suspend invoke
 * operator appends that overlay preference to the screen.
 */
package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomDateOverlayPreference

/**
 * Adds the [CustomDateOverlayPreference] to the [PreferenceScreen].
 */
class AddDateOverlayPreference(private val screen: PreferenceScreen,
                               private val preference: CustomDateOverlayPreference) {
    suspend operator fun invoke() {
        screen.addPreference(preference)
    }
}
