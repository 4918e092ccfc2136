package com.elsavo.photosync.services.box

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

/** Adds the view category to the screen. */
fun addViewCategory(screen: PreferenceScreen, category: CustomPreferenceCategory) = screen.addPreference(category)
