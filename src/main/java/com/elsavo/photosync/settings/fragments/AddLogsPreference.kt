/*
 * Appends the given custom preference to the receiving preference screen and does nothing else.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

fun PreferenceScreen.addLogsPreference(entriesPref: CustomPreference) {
    this.addPreference(entriesPref)
}
