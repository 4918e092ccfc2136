/*
 * Removes the given preference from the receiving preference screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.Preference
import androidx.preference.PreferenceScreen

fun PreferenceScreen.removeSchedulePreference(preference: Preference) {
    removePreference(preference)
}
