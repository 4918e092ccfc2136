/*
 * Adds the log button to the screen; the body matches addLogButton, so both calls behave alike.
 */
package com.elsavo.photosync.services.googledrive

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomActionButtonPreference

internal fun showLogButton(screen: PreferenceScreen, logButton: CustomActionButtonPreference) {
    screen.addPreference(logButton)
}
