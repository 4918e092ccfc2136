/*
 * Adds a category preference with a button, for schedule settings, to the receiving preference
 * screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomPreferenceCategoryWithButton

fun PreferenceScreen.addScheduleSettingsCategory(category: CustomPreferenceCategoryWithButton) {
    addPreference(category)
}
