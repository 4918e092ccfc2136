package com.elsavo.photosync.services.box

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/** Adds the quota preference to the screen. */
fun addQuota(screen: PreferenceScreen, quota: CustomPreference) = screen.addPreference(quota)
