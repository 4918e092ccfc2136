/*
 * Holds one screen and one CustomPreferenceCategory; calling the instance, a suspend invoke
 * operator, appends that category to the screen.
 */
package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

/**
 * Adds the preview category to the [PreferenceScreen].
 */
class AddPreviewCategory(private val screen: PreferenceScreen,
                         private val previewCategory: CustomPreferenceCategory) {
    suspend operator fun invoke() {
        screen.addPreference(previewCategory)
    }
}
