/*
 * Adds the view category to the screen as a top-level group of preferences.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

internal fun addViewCategory(screen: PreferenceScreen, viewCat: CustomPreferenceCategory) {
    screen.addPreference(viewCat)
}
