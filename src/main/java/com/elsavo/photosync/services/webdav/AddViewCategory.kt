/*
 * Appends the given view category to the preference screen via PreferenceScreen.addPreference.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun addViewCategory(screen: PreferenceScreen, viewCat: CustomPreferenceCategory) {
    screen.addPreference(viewCat)
}
