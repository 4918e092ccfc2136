/*
 * Holds one screen and one CustomPreference; calling the instance, as a suspend invoke operator,
 * appends that same preference to the screen.
 */
package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/**
 * Adds a [CustomPreference] to the [PreferenceScreen].
 */
class AddCustomPreferenceItem(private val screen: PreferenceScreen,
                              private val preference: CustomPreference) {
    suspend operator fun invoke() {
        screen.addPreference(preference)
    }
}
