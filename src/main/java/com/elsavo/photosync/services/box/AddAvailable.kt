package com.elsavo.photosync.services.box

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/** Adds the available-space preference to the screen. */
fun addAvailable(screen: PreferenceScreen, available: CustomPreference) = screen.addPreference(available)
