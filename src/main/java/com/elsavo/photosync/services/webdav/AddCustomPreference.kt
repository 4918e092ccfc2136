/*
 * Appends the given custom preference to the preference screen via addPreference.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

fun addCustomPreference(screen: PreferenceScreen, preference: CustomPreference) {
    screen.addPreference(preference)
}
