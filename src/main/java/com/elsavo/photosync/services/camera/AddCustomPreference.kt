/*
 * Holds one fixed screen and CustomPreference pair; each call to the suspend invoke operator
 * appends that preference to the screen.
 */
package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/**
 * Adds a [CustomPreference] to the [PreferenceScreen].
 */
class AddCustomPreference(private val screen: PreferenceScreen,
                          private val preference: CustomPreference) {
    suspend operator fun invoke() {
        screen.addPreference(preference)
    }
}
