/*
 * Appends the given log action button to the preference screen via PreferenceScreen.addPreference.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomActionButtonPreference

fun addLogButton(screen: PreferenceScreen, logButton: CustomActionButtonPreference) {
    screen.addPreference(logButton)
}
