/*
 * Appends the given custom switch preference to the receiving preference screen and does nothing
 * else.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomSwitchPreference

fun PreferenceScreen.addSwitchPreference(pref: CustomSwitchPreference) {
    this.addPreference(pref)
}
