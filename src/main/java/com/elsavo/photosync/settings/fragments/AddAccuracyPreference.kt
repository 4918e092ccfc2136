/*
 * Adds the given accuracy preference to the receiving preference screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomPreference

fun PreferenceScreen.addAccuracyPreference(accuracy: CustomPreference) {
    addPreference(accuracy)
}
