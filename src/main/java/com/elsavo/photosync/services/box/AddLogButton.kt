package com.elsavo.photosync.services.box

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomActionButtonPreference

/** Adds the login/logout button to the screen. */
fun addLogButton(screen: PreferenceScreen, preference: CustomActionButtonPreference) = screen.addPreference(preference)
