/*
 * Adds an editable schedule preference to the receiving preference screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomEditablePreference

fun PreferenceScreen.addSchedulePreference(schedule: CustomEditablePreference) {
    addPreference(schedule)
}
