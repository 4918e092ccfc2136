/*
 * Adds the caller's switch preference for remembering the recent folder to the screen as it is.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomSwitchPreference

fun addMemorizeRecentFolder(screen: PreferenceScreen, memorizeRecentFolder: CustomSwitchPreference) {
    screen.addPreference(memorizeRecentFolder)
}
