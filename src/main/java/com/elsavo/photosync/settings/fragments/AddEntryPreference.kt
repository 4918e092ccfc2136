/*
 * Adds a switch preference entry to the receiving preference screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomSwitchPreference

fun PreferenceScreen.addEntryPreference(preference: CustomSwitchPreference) {
    addPreference(preference)
}
