package com.elsavo.photosync.services.box

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

/** Adds the Box settings category to the screen. */
fun addBoxCategory(screen: PreferenceScreen, boxCat: CustomPreferenceCategory) = screen.addPreference(boxCat)
