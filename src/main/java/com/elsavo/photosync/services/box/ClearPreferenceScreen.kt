package com.elsavo.photosync.services.box

import androidx.preference.PreferenceScreen

/** Removes all preferences from the screen. */
fun clearPreferenceScreen(screen: PreferenceScreen) = screen.removeAll()
