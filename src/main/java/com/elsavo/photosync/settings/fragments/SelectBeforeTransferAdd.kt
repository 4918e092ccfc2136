/*
 * Adds the caller's switch preference for selecting items before transfer to the screen.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomSwitchPreference

fun addSelectBeforeTransfer(screen: PreferenceScreen, selectBeforeTransfer: CustomSwitchPreference) {
    screen.addPreference(selectBeforeTransfer)
}
