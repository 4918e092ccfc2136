/*
 * Same as addLogButton: appends the log action button to the screen via addPreference.
 */
package com.elsavo.photosync.services.webdav

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomActionButtonPreference

fun addLogButtonEntry(screen: PreferenceScreen, logButton: CustomActionButtonPreference) {
    screen.addPreference(logButton)
}
