/*
 * Appends the given properties category to the preference screen via
 * PreferenceScreen.addPreference.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun addPropertiesCategory(screen: PreferenceScreen, propertiesCat: CustomPreferenceCategory) {
    screen.addPreference(propertiesCat)
}
